package app.mutation

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * A screen's UI tree as the device's UI tool reports it: uiautomator's nested `node` elements on Android,
 * the iOS tool's accessibility elements as JSON. Bounds are in the tool's units; [density] is those units
 * per dp (1 when they are already points).
 */
class UiHierarchy(val nodes: List<Node>, val density: Float = 1f) {

    data class Node(
        val className: String,
        val text: String,
        /** Content description (Android) or accessibility label (iOS). */
        val label: String,
        val resourceId: String,
        val bounds: Bounds?,
        val clickable: Boolean,
        /** 0xRRGGBB, when the tool reports colors. */
        val textColor: Int?,
        val backgroundColor: Int?,
        val children: List<Node>,
    )

    data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val width get() = right - left
        val height get() = bottom - top
        override fun toString() = "[$left,$top][$right,$bottom]"
    }

    /**
     * One line a node, depth first, with what makes the screen look the way it does; transient
     * state such as focus is left out, so an equal signature means the same screen.
     */
    fun signature(): String = buildString {
        fun add(node: Node, depth: Int) {
            append(depth).append('|').append(node.className).append('|').append(node.resourceId).append('|')
                .append(node.text).append('|').append(node.label).append('|').append(node.bounds).append('|')
                .append(node.clickable).append('|').append(node.textColor).append('|').append(node.backgroundColor).append('\n')
            node.children.forEach { add(it, depth + 1) }
        }
        nodes.forEach { add(it, 0) }
    }

    companion object {
        private val boundsPattern = Regex("""\[(-?\d+),(-?\d+)]\[(-?\d+),(-?\d+)]""")

        /** Parses uiautomator XML (`hierarchy` > `node`...); optional `text-color` / `background-color` are `#RRGGBB`. */
        fun fromXml(xml: String, density: Float = 1f): UiHierarchy {
            val factory = DocumentBuilderFactory.newInstance().apply {
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            val root = factory.newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement
            return UiHierarchy(childNodes(root), density)
        }

        /**
         * Parses the iOS tool's `ui describe-all` answer: a JSON array of elements with `type`, `AXLabel`,
         * `AXUniqueId`, `AXValue` and a `frame` in points, nested under `children` when the tool nests them.
         * Buttons and links are clickable; the tool reports no colors.
         */
        fun fromJson(json: String): UiHierarchy = UiHierarchy(jsonNodes(Json.parseToJsonElement(json)))

        private fun jsonNodes(elements: JsonElement?): List<Node> = (elements as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map { e ->
            fun field(name: String) = (e[name] as? JsonPrimitive)?.contentOrNull.orEmpty()
            Node(
                className = field("type"),
                text = field("AXValue"),
                label = field("AXLabel"),
                resourceId = field("AXUniqueId"),
                bounds = (e["frame"] as? JsonObject)?.let { frame ->
                    val (x, y, width, height) = listOf("x", "y", "width", "height").map { frame.getValue(it).jsonPrimitive.double }
                    Bounds(x.roundToInt(), y.roundToInt(), (x + width).roundToInt(), (y + height).roundToInt())
                },
                clickable = field("type") in setOf("Button", "Link"),
                textColor = null,
                backgroundColor = null,
                children = jsonNodes(e["children"]),
            )
        }

        private fun childNodes(parent: Element): List<Node> {
            val list = parent.childNodes
            return (0 until list.length).map(list::item).filterIsInstance<Element>()
                .filter { it.tagName == "node" }.map(::toNode)
        }

        private fun toNode(e: Element) = Node(
            className = e.getAttribute("class"),
            text = e.getAttribute("text"),
            label = e.getAttribute("content-desc"),
            resourceId = e.getAttribute("resource-id"),
            bounds = boundsPattern.find(e.getAttribute("bounds"))?.destructured
                ?.let { (l, t, r, b) -> Bounds(l.toInt(), t.toInt(), r.toInt(), b.toInt()) },
            clickable = e.getAttribute("clickable") == "true",
            textColor = color(e.getAttribute("text-color")),
            backgroundColor = color(e.getAttribute("background-color")),
            children = childNodes(e),
        )

        /** An unreadable color counts as unknown. */
        private fun color(value: String): Int? = value.removePrefix("#").takeIf { it.length == 6 }?.toIntOrNull(16)
    }
}
