package com.example.ui

// Default lazy list item key: no key for any item
object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
