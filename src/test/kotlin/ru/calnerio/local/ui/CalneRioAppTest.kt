/*
 * Runs the whole app under Robolectric through MainActivity, pressing buttons and filling fields
 * by their visible labels with ScreenDriver and checking both the screen and the MemoViewModel
 * behind it. Before every test, setUp gets a fresh phone with an empty document folder from
 * ScreenDriver.phone, starts a SiteStandIn server and builds the activity. Most tests first walk
 * onboarding with createFolderOnScreen to reach the main screen with the fixed password. restart
 * closes the shared repository and builds a new activity, so a test can check what is kept in
 * storage. Every step that starts work on other threads is followed by await on a condition rather
 * than a fixed delay.
 */
package ru.calnerio.local.ui

import android.app.Application
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import ru.calnerio.local.MainActivity
import ru.calnerio.local.MemoApplication
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.ui.ScreenDriver.await
import ru.calnerio.local.ui.ScreenDriver.click
import ru.calnerio.local.ui.ScreenDriver.shows
import ru.calnerio.local.ui.ScreenDriver.type
import ru.calnerio.stubs.SiteStandIn

/** The app root as MainActivity shows it, driven through its screens. */
@RunWith(RobolectricTestRunner::class)
class CalneRioAppTest {
    /**
     * The application outlives each activity built in a test and owns the repository that restart
     * closes.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Creates the folder and later opens it; tests that expect a refusal type a different string.
     */
    private val password = "пароль папки"
    private lateinit var server: SiteStandIn
    /**
     * Content URI of the empty folder made by ScreenDriver.phone; the onboarding picker is
     * answered with it.
     */
    private lateinit var folder: Uri
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var vm: MemoViewModel

    @Before
    fun setUp() {
        // Must run before the activity is built, because it resets shared statics and installs the
        // key store and documents provider the app reads on start.
        folder = ScreenDriver.phone(app)
        server = SiteStandIn().start()
        start()
    }

    @After
    fun tearDown() {
        // Wrapped so that a lifecycle call that throws still lets the server shut down.
        runCatching { activity.pause().stop().destroy() }
        server.shutdown()
    }

    private fun start() {
        // setup() takes the activity through create, start and resume, so its first screen is
        // composed.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Taken from the activity's own ViewModelStore, so this is the model instance the screens
        // read.
        vm = ViewModelProvider(activity.get())[MemoViewModel::class.java]
        // Lets pending main-looper work run before a test reads the screen.
        ScreenDriver.idle()
    }

    /** A new process: the shared repository closed, a new activity with a new model. */
    private fun restart() {
        // Closing the repository before the new activity starts means settings and state must come
        // back from storage, not memory; runBlocking is there because close suspends.
        kotlinx.coroutines.runBlocking { (app as MemoApplication).repository.close() }
        activity.pause().stop().destroy()
        start()
    }

    private fun closeUsageNotice() {
        // Conditional because the notice stays away once it has been closed, as the last test
        // checks, even after a restart.
        if (shows("Статистика использования")) click("Закрыть")
    }

    /**
     * Both the model state and the drawn tab labels are checked, and busy must be false, so the
     * next click does not land during an operation.
     */
    private fun mainScreen() = await("the main screen") { vm.vault.value.opened && !vm.busy && shows("Журнал") && shows("Клиенты") }

    /** Onboarding as a new user goes through it: intro, the system folder picker, a new password. */
    private fun createFolderOnScreen() {
        closeUsageNotice()
        click("Начать")
        click("Выбрать папку")
        // The picker request is answered with the folder URI, and the assertion checks that the
        // app asked for a document tree.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ScreenDriver.answer(activity.get(), Intent().setData(folder)).action)
        await("the folder check") { shows("В этой папке будут созданы зашифрованные записи.") }
        click("Далее")
        // The same password goes into both fields; a mismatch would block creation.
        type("Пароль", password)
        type("Повторите пароль", password)
        click("Создать рабочую папку")
        mainScreen()
    }

    @Test
    fun onboardingCreatesAWorkingFolderAndOpensTheMainScreen() {
        createFolderOnScreen()
        assertEquals(folder, vm.folderUri)
        assertFalse(vm.vault.value.demo)
        // Tab index 1 is the clients tab, and settings is 2, as the settings tests wait for.
        click("Клиенты")
        assertEquals(1, vm.tab)
    }

    @Test
    fun aClosedFolderReopensWithItsPasswordOnly() {
        createFolderOnScreen()
        // Onboarding now finds existing records in the folder, so it asks only for the password,
        // with no new folder and no repeated password.
        click("Закрыть рабочую папку")
        await("onboarding") { !vm.vault.value.opened && shows("Найдены записи CalneRio. Для открытия нужен пароль этой папки.") }
        click("Далее")
        type("Пароль", "не тот пароль")
        click("Открыть записи")
        await("the refusal") { !vm.busy && shows("Ошибка") }
        assertFalse(vm.vault.value.opened)
        // Dismissing the error dialog leaves the open form in place for a second try.
        click("Понятно")
        type("Пароль", password)
        click("Открыть записи")
        mainScreen()
    }

    @Test
    fun theDemoFolderOpensFromOnboarding() {
        closeUsageNotice()
        click("Посмотреть демо")
        await("the demo") { vm.vault.value.opened && shows("CalneRio · демо") }
        // The demo vault already holds sample clients without any folder or password.
        assertTrue(vm.vault.value.snapshot.clients.isNotEmpty())
    }

    @Test
    fun leavingTheAppShowsTheLockScreenUntilThePasswordIsGiven() {
        createFolderOnScreen()
        // Stopping and restarting the activity is how leaving and coming back looks to the app;
        // the lock on leaving is on unless settings switch it off.
        activity.pause().stop()
        activity.restart().resume()
        await("the lock screen") { vm.appLocked && shows("Записи скрыты") }
        // No screen lock on this phone: the lock screen says so and asks for the folder password.
        assertTrue(shows(requireNotNull(vm.authenticationMessage)))
        type("Пароль рабочей папки", "не тот пароль")
        click("Войти")
        await("the refusal") { !vm.busy && shows("Ошибка") }
        assertTrue(vm.appLocked)
        click("Понятно")
        type("Пароль рабочей папки", password)
        click("Войти")
        mainScreen()
        assertFalse(vm.appLocked)
    }

    @Test
    fun comingBackUnlocksWithThePhoneCredentialAfterACancel() {
        createFolderOnScreen()
        // With a secure device and biometrics available, the app shows a BiometricPrompt instead
        // of the password field.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        activity.pause().stop()
        activity.restart().resume()
        await("the prompt") { ShadowBiometricPrompt.getCurrentPrompt()?.title == "Вход в CalneRio" }
        // A user cancel leaves the app locked with a retry message rather than falling back to
        // unlocked.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Отменено")
        await("the cancel") { shows("Вход отменён. Записи скрыты; можно попробовать снова.") }
        assertTrue(vm.appLocked && shows("Записи скрыты"))
        click("Быстрый вход через защиту телефона")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        mainScreen()
        assertFalse(vm.appLocked)
    }

    @Test
    fun settingsChangesAreKeptAfterARestart() {
        createFolderOnScreen()
        click("Настройки")
        await("settings") { vm.tab == 2 && shows("Безопасность") }
        // Clicking the switch turns off locking on leave, which the restart below must keep.
        click("Скрывать записи при выходе из приложения")
        type("Записей на странице", "5")
        click("Сохранить настройки журнала")
        // Saving runs asynchronously, so the restart waits until the model holds the new value.
        await("the saved settings") { vm.journalSettings.recordsPerPage == 5 }
        restart()
        assertFalse(vm.lockOnBackground)
        assertEquals(5, vm.journalSettings.recordsPerPage)
    }

    @Test
    fun journalSettingsOutOfRangeAreRefused() {
        createFolderOnScreen()
        click("Настройки")
        // 0 is below the allowed 1..100, so saving is refused and the default of 10 stays.
        type("Записей на странице", "0")
        click("Сохранить настройки журнала")
        await("the refusal") { shows("Записей на странице: от 1 до 100") }
        assertEquals(10, vm.journalSettings.recordsPerPage)
    }

    @Test
    fun theDiagnosticLogIsSharedAsAFileAndCleared() {
        createFolderOnScreen()
        click("Настройки")
        click("Восстановление доступа к файлам и технические сведения")
        click("Диагностический журнал")
        click("Подготовить для разработчика")
        // Earlier started activities are dropped, so the next one peeked is the share chooser.
        shadowOf(activity.get()).clearNextStartedActivities()
        click("Продолжить")
        await("the chooser") { shadowOf(activity.get()).peekNextStartedActivity() != null }
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = requireNotNull(shadowOf(activity.get()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared file is read back through the app's own content resolver to check its header
        // line.
        val log = app.contentResolver.openInputStream(requireNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)))!!.use { it.reader().readText() }
        assertTrue(log.startsWith("CalneRio diagnostics v1"))
        click("Очистить журнал")
        click("Очистить")
        await("the cleared log") { shows("Журнал очищен") }
    }

    @Test
    fun theNewsDialogMarksAnOpenedItemRead() {
        closeUsageNotice()
        server.addNews("Новая версия", "Что изменилось")
        click("Новости", prefix = true)
        click("Обновить")
        await("the news") { shows("Новая версия") }
        // A fetched item counts as unread until it is opened.
        assertEquals(1, vm.news.unread)
        click("Новая версия")
        await("the opened item") { shows("Что изменилось") && vm.news.unread == 0 }
        // The first close leaves the opened item and the second closes the news dialog itself.
        click("Закрыть")
        click("Закрыть")
        assertFalse(vm.newsVisible)
    }

    @Test
    fun theUsageNoticeShowsUntilClosedOnce() {
        assertTrue(shows("Статистика использования"))
        assertFalse(vm.activityNoticeSeen)
        click("Закрыть")
        assertTrue(vm.activityNoticeSeen)
        assertFalse(shows("Статистика использования"))
        // Still hidden after a restart, so the seen flag is kept in storage and not only in the
        // model.
        restart()
        assertFalse(shows("Статистика использования"))
    }
}
