package app.mutation

/** Keys of the lanes of a run or chain: the position first, so equal names at two positions stay apart. */
object StepKeyFactory {
    fun stepKey(index: Int, name: String): String = "$index:$name"
}
