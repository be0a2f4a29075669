package ru.calnerio.local.network

/** Сбой вызова сайта; status — код ответа, message — понятный пользователю текст. */
class SiteException(val status: Int, message: String) : Exception(message)
