package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared text labels for the buttons and dialogs of the photo views.
internal object PhotoViewsLabels {
  /**
   * Each label is one shared instance: it captures no state, so the false flag leaves it untracked
   * and it is reused across compositions. The first argument is its fixed group key.
   */
  private var addPhotoButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    -1773596447,
    false,
    @Composable { _: RowScope ->
      Text("Добавить фото")
    }
  ) as @Composable() (RowScope.() -> Unit)

  /**
   * No RowScope receiver here, unlike the button labels, so this fits a plain content slot such as
   * a title or text rather than button content.
   */
  private var pickPhotosText: @Composable() (() -> Unit) = composableLambdaInstance(
    -1894119607,
    false,
    @Composable {
      Text("Выбрать фотографии")
    }
  ) as @Composable() (() -> Unit)

  private var takePhotoText: @Composable() (() -> Unit) = composableLambdaInstance(
    -170589376,
    false,
    @Composable {
      Text("Снять фото")
    }
  ) as @Composable() (() -> Unit)

  private var deleteButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    669710495,
    false,
    @Composable { _: RowScope ->
      Text("Удалить")
    }
  ) as @Composable() (RowScope.() -> Unit)

  /**
   * Same text as cancelRecognitionButtonText, but it has its own key and instance, so either can
   * change without affecting the other.
   */
  private var cancelDeleteButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    2073579681,
    false,
    @Composable { _: RowScope ->
      Text("Отмена")
    }
  ) as @Composable() (RowScope.() -> Unit)

  private var deletePhotoTitle: @Composable() (() -> Unit) = composableLambdaInstance(
    -368633562,
    false,
    @Composable {
      Text("Удалить фотографию?")
    }
  ) as @Composable() (() -> Unit)

  private var workFolderPasswordTitle: @Composable() (() -> Unit) = composableLambdaInstance(
    432702418,
    false,
    @Composable {
      Text("Пароль рабочей папки")
    }
  ) as @Composable() (() -> Unit)

  private var closeViewerButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    -2063193799,
    false,
    @Composable { _: RowScope ->
      Text("Закрыть")
    }
  ) as @Composable() (RowScope.() -> Unit)

  private var deletePhotoButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    1065375014,
    false,
    @Composable { _: RowScope ->
      Text("Удалить фото")
    }
  ) as @Composable() (RowScope.() -> Unit)

  private var recognizeTextTitle: @Composable() (() -> Unit) = composableLambdaInstance(
    -90292083,
    false,
    @Composable {
      Text("Распознать текст фотографии?")
    }
  ) as @Composable() (() -> Unit)

  private var sendForRecognitionButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    -1815246988,
    false,
    @Composable { _: RowScope ->
      Text("Отправить на распознавание")
    }
  ) as @Composable() (RowScope.() -> Unit)

  private var cancelRecognitionButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    -1404636622,
    false,
    @Composable { _: RowScope ->
      Text("Отмена")
    }
  ) as @Composable() (RowScope.() -> Unit)

  /**
   * Same text as closeViewerButtonText, with a separate key and instance; merging them would mean
   * callers share one label.
   */
  private var closeButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
    960515777,
    false,
    @Composable { _: RowScope ->
      Text("Закрыть")
    }
  ) as @Composable() (RowScope.() -> Unit)

  /**
   * Each getter name repeats its lambda's key, with a leading "_" for a minus sign (here
   * -1773596447), so a key changed above no longer matches its getter name.
   */
  public fun `getLambda$_1773596447$app`(): @Composable() (RowScope.() -> Unit) = addPhotoButtonText

  public fun `getLambda$_1894119607$app`(): @Composable() (() -> Unit) = pickPhotosText

  public fun `getLambda$_170589376$app`(): @Composable() (() -> Unit) = takePhotoText

  public fun `getLambda$669710495$app`(): @Composable() (RowScope.() -> Unit) = deleteButtonText

  public fun `getLambda$2073579681$app`(): @Composable() (RowScope.() -> Unit) = cancelDeleteButtonText

  public fun `getLambda$_368633562$app`(): @Composable() (() -> Unit) = deletePhotoTitle

  public fun `getLambda$432702418$app`(): @Composable() (() -> Unit) = workFolderPasswordTitle

  public fun `getLambda$_2063193799$app`(): @Composable() (RowScope.() -> Unit) = closeViewerButtonText

  public fun `getLambda$1065375014$app`(): @Composable() (RowScope.() -> Unit) = deletePhotoButtonText

  public fun `getLambda$_90292083$app`(): @Composable() (() -> Unit) = recognizeTextTitle

  public fun `getLambda$_1815246988$app`(): @Composable() (RowScope.() -> Unit) = sendForRecognitionButtonText

  public fun `getLambda$_1404636622$app`(): @Composable() (RowScope.() -> Unit) = cancelRecognitionButtonText

  public fun `getLambda$960515777$app`(): @Composable() (RowScope.() -> Unit) = closeButtonText
}
