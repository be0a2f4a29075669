/*
 * Records microphone audio for an opened meeting as a foreground service and saves it to a
 * per-session file in no-backup storage, next to a JSON marker that holds the processing options.
 * START sets the options and begins recording, PAUSE toggles pause, and STOP, the recorder's limit
 * or error callbacks, or the ticker finish it. Finishing hands the file to the application
 * repository and may enqueue transcription. Progress goes out through a companion StateFlow, which
 * also drives the notification. pending lists markers left by unsaved or interrupted sessions, and
 * recoveredDuration reads a file's length from its metadata.
 */
package ru.calnerio.local.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import ru.calnerio.local.MainActivity
import ru.calnerio.local.MemoApplication
import ru.calnerio.local.R
import ru.calnerio.local.diagnostics.DiagnosticSpan
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogOperation

/** Жёсткий лимит длительности записи: 15 минут. */
internal const val MAX_DURATION_MS = 15L * 60 * 1000

class RecordingService: Service() {
 /**
  * A non-null recorder means a session is live; START, togglePause, finishRecording and onDestroy
  * all branch on it.
  */
 private var recorder:MediaRecorder?=null
 private var file:File?=null
 private var marker:File?=null
 private var meetingId:String?=null
 private var sessionId:String?=null
 /**
  * elapsed is the time banked before the last pause, and startedAt is the elapsedRealtime of the
  * last start or resume; duration() combines them.
  */
 private var elapsed=0L
 private var startedAt=0L
 /**
  * Stops a second finish when STOP, the info listener, the error listener and the ticker race. It
  * is never cleared, so this instance ignores later START intents.
  */
 private var finishing=false
 private var autoTranscribe=false
 private var recordingLog:DiagnosticSpan?=null
 private var clean=true
 private var keepAudio=true
 private var speechProvider:String?=null
 private var cleanerProvider:String?=null
 /**
  * The main dispatcher keeps the ticker and save coroutines on the same thread as the lifecycle
  * callbacks, so these unsynchronized fields are not shared across threads; SupervisorJob keeps
  * one failed child from cancelling the others.
  */
 private val scope=CoroutineScope(SupervisorJob()+Dispatchers.Main.immediate)
 private var ticker:Job?=null
 override fun onBind(intent:Intent?)=null
 override fun onCreate(){super.onCreate();getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL,"Аудиорефлексии",NotificationManager.IMPORTANCE_LOW))}
 override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int{
  // START does nothing while a recording is live or being saved; a provider value outside the two
  // accepted names is stored as null.
  when(intent?.action){START->if(recorder==null&&!finishing){
   autoTranscribe=intent.getBooleanExtra("autoTranscribe",false)
   clean=intent.getBooleanExtra("cleanTranscript",true)
   keepAudio=intent.getBooleanExtra("keepAudio",true)
   speechProvider=intent.getStringExtra("speechProvider")?.takeIf{it in setOf("yandex","openai")}
   cleanerProvider=intent.getStringExtra("cleanerProvider")?.takeIf{it in setOf("yandex","openai")}
   startRecording(intent.getStringExtra("meetingId").orEmpty())
  } ;PAUSE->togglePause();STOP->finishRecording()}
  // The system does not recreate the service after a kill; the marker-based recovery covers
  // interrupted sessions instead.
  return START_NOT_STICKY
 }
 private fun startRecording(id:String){
  val repository=(application as MemoApplication).repository
  try{
   // startForegroundService requires the service to go foreground even when it stops at once.
   val notification=notification(0)
   if(Build.VERSION.SDK_INT>=30)startForeground(NOTIFICATION,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)else startForeground(NOTIFICATION,notification)
   // Checked before the recorder starts, so a missing, deleted or unopened meeting never touches
   // the microphone.
   if(!repository.state.value.opened||repository.state.value.snapshot.meetings.none{it.id==id&&!it.deleted}){_state.value=RecordingState(error="Откройте встречу перед записью");stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();return}
   meetingId=id; recordingLog=Diagnostics.begin(LogOperation.AUDIO_RECORD)
   // Both the audio file and its marker share the session UUID as a base name, and pending scans
   // this same directory.
   val dir=File(noBackupFilesDir,"pending-audio").apply{mkdirs()}
   val session=UUID.randomUUID().toString().also{sessionId=it}
   file=File(dir,"$session.m4a")
   marker=File(dir,"$session.json")
   // The marker is written before the microphone starts, so a crash still leaves the meeting id
   // and options needed to reattach the audio; pending reads back exactly these keys.
   marker!!.writeText(JSONObject().put("meetingId",id).put("file",file!!.name).put("autoTranscribe",autoTranscribe)
    .put("cleanTranscript",clean).put("keepAudio",keepAudio).put("speechProvider",speechProvider)
    .put("cleanerProvider",cleanerProvider).toString())
   recorder=(if(Build.VERSION.SDK_INT>=31)MediaRecorder(this)else MediaRecorder()).apply{
   setAudioSource(MediaRecorder.AudioSource.MIC);setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
   setAudioChannels(1);setAudioSamplingRate(32_000);setAudioEncodingBitRate(48_000)
   // 15 × 60 × 1000 = 900000 ms fits in an Int.
   setOutputFile(file!!.absolutePath);setMaxDuration(MAX_DURATION_MS.toInt())
   setOnInfoListener{_,what,_->if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)finishRecording()}
   setOnErrorListener{_,_,_->finishRecording()}
   prepare();start()
  }
   elapsed=0L
   startedAt=SystemClock.elapsedRealtime()
   _state.value=RecordingState(id,true,sessionId=session)
   // Every 500 ms this publishes the duration, refreshes the notification and finishes at the
   // limit as a backup to the recorder's own max-duration event.
   ticker=scope.launch{while(isActive){delay(500);val current=duration();_state.value=_state.value.copy(durationMs=current);if(current>=MAX_DURATION_MS){finishRecording();break};getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION,notification(current))}}
  } catch(error:Exception){recordingLog?.fail(error);recordingLog=null;releaseRecorder();_state.value=RecordingState(error="Не удалось включить микрофон. Проверьте разрешение и свободное место.");file?.delete();marker?.delete();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf()}
 }
 /**
  * While paused, only the banked time counts. Example: 10 s recorded and then paused gives elapsed
  * = 10000; 3 s after resuming, this returns 13000.
  */
 private fun duration()=elapsed+if(_state.value.paused)0L else SystemClock.elapsedRealtime()-startedAt
 /**
  * On pause, elapsed is taken before the paused flag flips, so the running segment is still
  * counted. On resume, startedAt is reset so the paused span is skipped.
  */
 private fun togglePause(){val current=recorder?:return; try{if(_state.value.paused){current.resume();startedAt=SystemClock.elapsedRealtime();_state.value=_state.value.copy(paused=false)}else{elapsed=duration();current.pause();_state.value=_state.value.copy(paused=true,durationMs=elapsed)}}catch(error:Exception){Diagnostics.begin(LogOperation.AUDIO_RECORD).fail(error);_state.value=_state.value.copy(error="Не удалось изменить состояние записи")} }
 private fun finishRecording(){
  if(finishing||recorder==null)return;finishing=true
  // Сохранённая длительность не превышает лимит записи.
  val duration=duration().coerceAtMost(MAX_DURATION_MS);ticker?.cancel();var stoppedCleanly=true
  try{
  // stop throws a RuntimeException when nothing valid was captured; the save step then rejects the
  // file instead of attaching it.
  recorder?.stop()
  recordingLog?.metric(LogMetric.DURATION_MS,duration)
  recordingLog?.finish()
  } catch(error:RuntimeException){stoppedCleanly=false
  recordingLog?.fail(error)}
  recordingLog=null
  releaseRecorder()
  // The saving flag tells observers that the recorder is gone but the attach step has not yet
  // finished.
  _state.value=RecordingState(meetingId=meetingId,durationMs=duration,saving=true,sessionId=sessionId)
  scope.launch{
  val log=Diagnostics.begin(LogOperation.AUDIO_SAVE)
  try{
  val source=requireNotNull(file)
  // An empty or uncleanly stopped file fails here, and the catch keeps the file and marker for
  // recovery.
  require(stoppedCleanly&&source.length()>0L){"Слишком короткая запись или ошибка микрофона"}
  val attached=(application as MemoApplication).repository.attachRecording(requireNotNull(meetingId),source,duration,autoTranscribe,clean,keepAudio=keepAudio,speechProvider=speechProvider,cleanerProvider=cleanerProvider)
  if(autoTranscribe)TranscriptionWork.enqueue(this@RecordingService,(application as MemoApplication).repository.vaultFingerprint())
  // The file and marker are deleted only after the repository has attached the recording, so any
  // earlier failure leaves both for pending to find.
  log.metric(LogMetric.BYTES,source.length());log.finish();source.delete();marker?.delete();_state.value=RecordingState(meetingId=meetingId,sessionId=sessionId,savedReflectionId=attached.id)
 } catch(error:Exception){log.fail(error);_state.value=RecordingState(error="Запись не сохранена: ${error.message}. Временный файл оставлен; восстановление доступно в настройках.")} finally{stopForeground(STOP_FOREGROUND_REMOVE);stopSelf()} }
 }
 private fun releaseRecorder(){recorder?.release();recorder=null}
 /**
  * The stop action sends STOP back to this service. The fixed "15:00" in the text mirrors
  * MAX_DURATION_MS.
  */
 private fun notification(duration:Long):Notification{val flags=PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE;val open=PendingIntent.getActivity(this,1,Intent(this,MainActivity::class.java),flags);val stop=PendingIntent.getService(this,2,Intent(this,RecordingService::class.java).setAction(STOP),PendingIntent.FLAG_IMMUTABLE);return Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_launcher).setContentTitle(if(_state.value.paused)"Аудиорефлексия на паузе" else "Идёт запись аудиорефлексии").setContentText("${duration.formatDuration()} / 15:00 · CalneRio").setOngoing(true).setContentIntent(open).addAction(Notification.Action.Builder(null,"Завершить",stop).build()).build()}
 /**
  * If the service dies mid-recording, the file and marker stay on disk and the state points the
  * user to recovery.
  */
 override fun onDestroy(){ticker?.cancel();if(recorder!=null){recordingLog?.fail(CancellationException());recordingLog=null;runCatching{recorder?.stop()};releaseRecorder();_state.value=RecordingState(error="Запись прервана. Проверьте восстановление в настройках.")};scope.cancel();super.onDestroy()}
 /**
  * The state lives in the companion, so observers can read it without binding, and it outlasts
  * each service instance.
  */
 companion object{private val _state=MutableStateFlow(RecordingState());val state:StateFlow<RecordingState> = _state.asStateFlow();const val START="ru.calnerio.local.RECORD";const val PAUSE="ru.calnerio.local.PAUSE";const val STOP="ru.calnerio.local.STOP";private const val CHANNEL="reflections";private const val NOTIFICATION=10
  /**
   * A marker is kept only if its JSON parses, its file entry resolves directly inside
   * pending-audio, and that audio file exists. runCatching silently drops malformed markers, and
   * JSON nulls for the providers come back as null.
   */
  fun pending(context:Context):List<PendingAudio>{val root=File(context.noBackupFilesDir,"pending-audio");return (root.listFiles()?.filter{it.extension=="json"}.orEmpty()).mapNotNull{runCatching{val json=JSONObject(it.readText());val pendingFile=File(root,json.getString("file"));require(pendingFile.canonicalFile.parentFile==root.canonicalFile);PendingAudio(pendingFile,it,json.getString("meetingId"),json.optBoolean("autoTranscribe"),json.optBoolean("cleanTranscript",true),json.optBoolean("keepAudio",true),if(json.isNull("speechProvider"))null else json.getString("speechProvider"),if(json.isNull("cleanerProvider"))null else json.getString("cleanerProvider"))}.getOrNull()}.filter{it.file.exists()}}
  /**
   * Throws if the metadata has no duration or it is not numeric; the retriever is released either
   * way.
   */
  fun recoveredDuration(file:File):Long{val retriever=MediaMetadataRetriever();try{retriever.setDataSource(file.absolutePath);return requireNotNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).toLong()}finally{retriever.release()}}
 }
}
