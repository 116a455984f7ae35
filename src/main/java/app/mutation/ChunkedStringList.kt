package app.mutation

import java.util.RandomAccess

/**
 * A persistent, chunked list of strings: appending a line copies at most one small
 * tail array, independent of the total size. It is immutable, so every change returns
 * a new list that shares the untouched chunk arrays.
 */
class ChunkedStringList private constructor(
    private val chunks: List<Array<String>>,
    private val tail: Array<String>,
) : AbstractList<String>(), RandomAccess {

    /**
     * Every stored chunk holds exactly CHUNK_SIZE elements and the tail holds fewer, so 3 chunks
     * plus a 42-element tail give size 342.
     */
    override val size: Int = chunks.size * CHUNK_SIZE + tail.size

    override fun get(index: Int): String {
        checkIndex(index)
        val chunkIndex = index / CHUNK_SIZE
        // The tail begins on a chunk boundary, so it uses the same modulo as a chunk.
        return if (chunkIndex < chunks.size) chunks[chunkIndex][index % CHUNK_SIZE]
               else tail[index % CHUNK_SIZE]
    }

    /** Returns a new list with [value] appended; only the small tail array is copied. */
    fun append(value: String): ChunkedStringList {
        val newTail = tail + value
        // The tail is kept shorter than CHUNK_SIZE. When it fills, it becomes a new chunk and an
        // empty tail replaces it.
        return if (newTail.size < CHUNK_SIZE) {
            ChunkedStringList(chunks, newTail)
        } else {
            ChunkedStringList(chunks + listOf(newTail), EMPTY_CHUNK)
        }
    }

    /** Returns a new list with the element at [index] replaced, copying only one chunk. */
    fun replaceAt(index: Int, value: String): ChunkedStringList {
        checkIndex(index)
        val chunkIndex = index / CHUNK_SIZE
        // This index falls in the tail. The tail is copied because other lists may share the
        // array.
        if (chunkIndex == chunks.size) {
            val newTail = tail.copyOf().also { it[index % CHUNK_SIZE] = value }
            return ChunkedStringList(chunks, newTail)
        }
        val newChunk = chunks[chunkIndex].copyOf().also { it[index % CHUNK_SIZE] = value }
        val newChunks = chunks.toMutableList().also { it[chunkIndex] = newChunk }
        return ChunkedStringList(newChunks, tail)
    }

    /**
     * Returns a list without the first [count] elements. When [count] is chunk-aligned
     * this reuses the chunk arrays (O(chunks)); otherwise it rebuilds via [fromList].
     */
    fun drop(count: Int): ChunkedStringList {
        if (count <= 0) return this
        // An aligned drop, for example 200 with 3 chunks, keeps chunks from index 2 on. toList
        // detaches the result from the subList view.
        if (count % CHUNK_SIZE == 0 && count / CHUNK_SIZE <= chunks.size) {
            return ChunkedStringList(chunks.subList(count / CHUNK_SIZE, chunks.size).toList(), tail)
        }
        // The cast selects the library drop rather than this member. Dropping past the end yields
        // an empty list.
        return fromList((this as Iterable<String>).drop(count))
    }

    private fun checkIndex(index: Int) {
        if (index !in indices) {
            throw IndexOutOfBoundsException("Index $index, size $size")
        }
    }

    companion object {
        private const val CHUNK_SIZE = 100

        private val EMPTY_CHUNK = emptyArray<String>()

        fun fromList(list: List<String>): ChunkedStringList {
            // Returned as is, since the list is immutable.
            if (list is ChunkedStringList) return list
            val array = list.toTypedArray()
            val fullChunks = array.size / CHUNK_SIZE
            val chunks = ArrayList<Array<String>>(fullChunks)
            for (index in 0 until fullChunks) {
                chunks.add(array.copyOfRange(index * CHUNK_SIZE, (index + 1) * CHUNK_SIZE))
            }
            // The remainder goes to the tail: 250 elements give 2 chunks and a 50-element tail.
            val tail = array.copyOfRange(fullChunks * CHUNK_SIZE, array.size)
            return ChunkedStringList(chunks, tail)
        }
    }
}
