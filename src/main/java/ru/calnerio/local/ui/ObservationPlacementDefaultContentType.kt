package ru.calnerio.local.ui

/** Тип содержимого элемента по умолчанию: всегда null. */
internal object ObservationPlacementDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item shares the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
