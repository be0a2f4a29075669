/*
 * Holds one prebuilt composable text label for each photo-view button, menu entry and dialog
 * title, each wrapped once in a Compose lambda instance when the object is first accessed. The
 * private fields are the only place these lambdas are created, and the public getters hand out
 * those same instances, so callers get an identical reference on every call and every
 * recomposition. Labels typed with a RowScope receiver fit slot parameters that expect row
 * content, while the plain ones fit slots that take no receiver.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared text labels for the buttons and dialogs of the photo views.
internal object PhotoViewsLabels {
  /**
   * composableLambdaInstance receives the integer as the lambda's key and false as its tracked
   * flag. The RowScope parameter is ignored, and the result is cast back to the slot's function
   * type so the getter can expose it with that type.
   */
  private val addPhotoButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    -1773596447,
    false,
    @Composable { _: RowScope ->
      Text("Добавить фото")
    }
  ) as @Composable() (RowScope.() -> Unit)

  /**
   * Unlike the button labels, this one has no receiver, so it fits a slot declared as a plain
   * composable function.
   */
  private val pickPhotosText: @Composable() (() -> Unit) = composableLambdaInstance(
    -1894119607,
    false,
    @Composable {
      Text("Выбрать фотографии")
    }
  ) as @Composable() (() -> Unit)

  private val takePhotoText: @Composable() (() -> Unit) = composableLambdaInstance(
    -170589376,
    false,
    @Composable {
      Text("Снять фото")
    }
  ) as @Composable() (() -> Unit)

  private val deleteButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    669710495,
    false,
    @Composable { _: RowScope ->
      Text("Удалить")
    }
  ) as @Composable() (RowScope.() -> Unit)

  /**
   * Shows the same text as cancelRecognitionButtonText but is a separate instance with its own
   * key, so either label can be changed without affecting the other.
   */
  private val cancelDeleteButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    2073579681,
    false,
    @Composable { _: RowScope ->
      Text("Отмена")
    }
  ) as @Composable() (RowScope.() -> Unit)

  private val deletePhotoTitle: @Composable() (() -> Unit) = composableLambdaInstance(
    -368633562,
    false,
    @Composable {
      Text("Удалить фотографию?")
    }
  ) as @Composable() (() -> Unit)

  private val workFolderPasswordTitle: @Composable() (() -> Unit) = composableLambdaInstance(
    432702418,
    false,
    @Composable {
      Text("Пароль рабочей папки")
    }
  ) as @Composable() (() -> Unit)

  private val closeViewerButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    -2063193799,
    false,
    @Composable { _: RowScope ->
      Text("Закрыть")
    }
  ) as @Composable() (RowScope.() -> Unit)

  private val deletePhotoButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    1065375014,
    false,
    @Composable { _: RowScope ->
      Text("Удалить фото")
    }
  ) as @Composable() (RowScope.() -> Unit)

  private val recognizeTextTitle: @Composable() (() -> Unit) = composableLambdaInstance(
    -90292083,
    false,
    @Composable {
      Text("Распознать текст фотографии?")
    }
  ) as @Composable() (() -> Unit)

  private val sendForRecognitionButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    -1815246988,
    false,
    @Composable { _: RowScope ->
      Text("Отправить на распознавание")
    }
  ) as @Composable() (RowScope.() -> Unit)

  private val cancelRecognitionButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    -1404636622,
    false,
    @Composable { _: RowScope ->
      Text("Отмена")
    }
  ) as @Composable() (RowScope.() -> Unit)

  /**
   * Shows the same text as closeViewerButtonText, but the two are distinct fields, and each getter
   * returns only its own one.
   */
  private val closeButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    960515777,
    false,
    @Composable { _: RowScope ->
      Text("Закрыть")
    }
  ) as @Composable() (RowScope.() -> Unit)

  /**
   * Returns the stored field rather than building a new lambda, so repeated calls never allocate
   * and always yield the same instance.
   */
  public fun getAddPhotoButtonText(): @Composable() (RowScope.() -> Unit) = addPhotoButtonText

  public fun getPickPhotosText(): @Composable() (() -> Unit) = pickPhotosText

  public fun getTakePhotoText(): @Composable() (() -> Unit) = takePhotoText

  public fun getDeleteButtonText(): @Composable() (RowScope.() -> Unit) = deleteButtonText

  public fun getCancelDeleteButtonText(): @Composable() (RowScope.() -> Unit) = cancelDeleteButtonText

  public fun getDeletePhotoTitle(): @Composable() (() -> Unit) = deletePhotoTitle

  public fun getWorkFolderPasswordTitle(): @Composable() (() -> Unit) = workFolderPasswordTitle

  public fun getCloseViewerButtonText(): @Composable() (RowScope.() -> Unit) = closeViewerButtonText

  public fun getDeletePhotoButtonText(): @Composable() (RowScope.() -> Unit) = deletePhotoButtonText

  public fun getRecognizeTextTitle(): @Composable() (() -> Unit) = recognizeTextTitle

  public fun getSendForRecognitionButtonText(): @Composable() (RowScope.() -> Unit) = sendForRecognitionButtonText

  public fun getCancelRecognitionButtonText(): @Composable() (RowScope.() -> Unit) = cancelRecognitionButtonText

  /**
   * Like every getter above, this has no side effects and can be called during composition any
   * number of times.
   */
  public fun getCloseButtonText(): @Composable() (RowScope.() -> Unit) = closeButtonText
}
