package com.example.ui

// Maps a lazy list index to the content type of the item at that index
class ItemContentTypeAt<T>(
    private val contentType: (item: T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
