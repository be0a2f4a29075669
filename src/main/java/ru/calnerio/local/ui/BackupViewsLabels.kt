/*
 * Holds fixed Russian-language labels for the backup, restore and cloud-folder controls, each one
 * a composable lambda that draws a single Text. Most take a RowScope receiver, which matches
 * row-based content slots such as Material 3 Button's content. The few without a receiver fit
 * slots typed as a plain composable.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared static labels used by the backup screens and dialogs. */
internal object BackupViewsLabels {

  /**
   * As properties of an object, these lambdas are built once, when the object is first used. The
   * same instance is then returned on every access and every recomposition.
   */
  val backupAndRestoreLabel: @Composable RowScope.() -> Unit = {
    Text("Резервные копии и восстановление")
  }

  val setUpBackupsLabel: @Composable RowScope.() -> Unit = {
    Text("Настроить резервные копии")
  }

  val restoreFromCloudLabel: @Composable RowScope.() -> Unit = {
    Text("Восстановить из облака")
  }

  val browseCopiesLabel: @Composable RowScope.() -> Unit = {
    Text("Обзор копий")
  }

  val yandexDiskHelpLabel: @Composable RowScope.() -> Unit = {
    Text("Как настроить Яндекс Диск")
  }

  val chooseCopyFolderLabel: @Composable RowScope.() -> Unit = {
    Text("Выбрать папку копий")
  }

  val webDavAddressLabel: @Composable () -> Unit = {
    Text("Адрес WebDAV · https://…/")
  }

  val cloudLoginLabel: @Composable () -> Unit = {
    Text("Логин облака")
  }

  val createYandexPasswordLabel: @Composable RowScope.() -> Unit = {
    Text("Создать пароль Яндекса · Файлы WebDAV")
  }

  val saveSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранить настройки для этой рабочей папки")
  }

  val backUpNowLabel: @Composable RowScope.() -> Unit = {
    Text("Создать копию сейчас")
  }

  val copyHelpLabel: @Composable RowScope.() -> Unit = {
    Text("Как устроена копия и ручной перенос")
  }

  val findCopiesLabel: @Composable RowScope.() -> Unit = {
    Text("Найти копии в выбранном облаке")
  }

  val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
  }

  val restoreLabel: @Composable RowScope.() -> Unit = {
    Text("Восстановить")
  }

  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  /**
   * This title is also a plain composable, so it fits receiver-less slots such as a dialog title.
   */
  val restoreFullCopyTitle: @Composable () -> Unit = {
    Text("Восстановить полную копию?")
  }

  val copyFolderPasswordLabel: @Composable () -> Unit = {
    Text("Пароль рабочей папки из копии")
  }

  val chooseEmptyWorkFolderLabel: @Composable RowScope.() -> Unit = {
    Text("Выбрать пустую рабочую папку")
  }

  val gotItLabel: @Composable RowScope.() -> Unit = {
    Text("Понятно")
  }

  val yandexDiskCopyTitle: @Composable () -> Unit = {
    Text("Копия в Яндекс Диске")
  }

  val createAppPasswordLabel: @Composable RowScope.() -> Unit = {
    Text("Создать пароль приложения")
  }

  val yandexWebDavGuideLabel: @Composable RowScope.() -> Unit = {
    Text("Инструкция Яндекса по WebDAV")
  }
}
