package ru.calnerio.local.ui

object JournalItemNoKey : (Any) -> Any? {
    /**
     * Always null, whatever the item.
     */
    override fun invoke(item: Any): Any? = null
}
