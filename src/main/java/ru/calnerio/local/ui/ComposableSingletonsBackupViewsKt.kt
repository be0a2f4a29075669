package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared static labels used by the backup screens and dialogs. */
internal object BackupViewsLabels {

  /**
   * Each property holds one lambda, created once when the object initialises, so callers reuse it
   * on every recomposition. The RowScope receiver matches Material3 button content slots, and a
   * lambda's receiver type must match the slot it is passed to.
   */
  val `lambda$1024747152`: @Composable RowScope.() -> Unit = {
    Text("Резервные копии и восстановление")
  }

  val `lambda$1543204254`: @Composable RowScope.() -> Unit = {
    Text("Настроить резервные копии")
  }

  val `lambda$-1948182240`: @Composable RowScope.() -> Unit = {
    Text("Восстановить из облака")
  }

  val `lambda$985722548`: @Composable RowScope.() -> Unit = {
    Text("Обзор копий")
  }

  val `lambda$-2132415517`: @Composable RowScope.() -> Unit = {
    Text("Как настроить Яндекс Диск")
  }

  val `lambda$-1850630924`: @Composable RowScope.() -> Unit = {
    Text("Выбрать папку копий")
  }

  /**
   * This has no RowScope receiver, so it fits plain () -> Unit slots such as a text field label or
   * placeholder. The text only shows the expected https form and fills in no value.
   */
  val `lambda$-1148903360`: @Composable () -> Unit = {
    Text("Адрес WebDAV · https://…/")
  }

  val `lambda$1414237605`: @Composable () -> Unit = {
    Text("Логин облака")
  }

  val `lambda$-1613829286`: @Composable RowScope.() -> Unit = {
    Text("Создать пароль Яндекса · Файлы WebDAV")
  }

  val `lambda$775219268`: @Composable RowScope.() -> Unit = {
    Text("Сохранить настройки для этой рабочей папки")
  }

  val `lambda$365092440`: @Composable RowScope.() -> Unit = {
    Text("Создать копию сейчас")
  }

  val `lambda$346846224`: @Composable RowScope.() -> Unit = {
    Text("Как устроена копия и ручной перенос")
  }

  val `lambda$-367265`: @Composable RowScope.() -> Unit = {
    Text("Найти копии в выбранном облаке")
  }

  val `lambda$564765767`: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
  }

  val `lambda$1049113896`: @Composable RowScope.() -> Unit = {
    Text("Восстановить")
  }

  val `lambda$1619385702`: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  /**
   * This has a plain slot type, which matches an AlertDialog title or text.
   */
  val `lambda$-1074780799`: @Composable () -> Unit = {
    Text("Восстановить полную копию?")
  }

  val `lambda$-947903216`: @Composable () -> Unit = {
    Text("Пароль рабочей папки из копии")
  }

  val `lambda$-355285832`: @Composable RowScope.() -> Unit = {
    Text("Выбрать пустую рабочую папку")
  }

  val `lambda$88709999`: @Composable RowScope.() -> Unit = {
    Text("Понятно")
  }

  val `lambda$1274290568`: @Composable () -> Unit = {
    Text("Копия в Яндекс Диске")
  }

  val `lambda$-937637356`: @Composable RowScope.() -> Unit = {
    Text("Создать пароль приложения")
  }

  val `lambda$-1331793795`: @Composable RowScope.() -> Unit = {
    Text("Инструкция Яндекса по WebDAV")
  }
}
