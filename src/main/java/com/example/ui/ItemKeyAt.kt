package com.example.ui

// Maps a lazy list index to the key of the item at that index
class ItemKeyAt<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
