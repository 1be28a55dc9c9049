package com.fennotro.app.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.fennotro.app.data.api.ApiClient
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Relator de crashes/erros. Salva cada erro novo em disco (≤50 arquivos; relatos
 * repetidos do mesmo código em 10 min são ignorados) e envia ao servidor:
 * logo em seguida se estiver online, ou na próxima abertura do app se estiver
 * offline. Nunca crasha nem causa loop de crash.
 */
object ErrorReporter {
    private const val TAG = "ErrorReporter"
    private const val MAX_FILES = 50
    private lateinit var app: Application
    private val gson = Gson()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val recent = ConcurrentHashMap<String, Long>() // code -> ts, dedupe 10 min
    private val sending = AtomicBoolean(false)

    private data class Report(
        val code: String, val kind: String, val title: String,
        val stack: String?, val context: String?,
        val app_version: String = com.fennotro.app.BuildConfig.VERSION_NAME,
        val device: String = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
    )

    fun init(application: Application) {
        app = application
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            // Não perde o crash nem quebra o handler padrão.
            try {
                save(fromThrowable("crash", e, "thread=${thread.name}"))
            } catch (_: Throwable) {}
            // Passing the crash on to the previous handler keeps the system's normal crash
            // behaviour, such as killing the process.
            previous?.uncaughtException(thread, e)
        }
        // A cada abertura: puxa os motivos de saída do sistema (ANR/nativo que a JVM
        // não vê) e manda o backlog.
        scope.launch {
            // The 4 s delay pushes this work past app startup.
            kotlinx.coroutines.delay(4000)
            try { collectExitReasons() } catch (_: Throwable) {}
            flush()
        }
    }

    /** Relata um erro não-fatal. */
    fun report(kind: String, e: Throwable, context: String? = null) {
        // Reports made before init are dropped, because saving needs app.filesDir.
        if (!::app.isInitialized) return
        enqueue(fromThrowable(kind, e, context))
    }

    /**
     * Relata um erro SEM exceção (ex.: erro de servidor vindo de uma resposta 2xx).
     * [title] vira a identidade do erro.
     */
    fun report(kind: String, title: String, context: String? = null, stack: String? = null) {
        if (!::app.isInitialized) return
        // Números mudam entre dispositivos/requests — tiramos pra identidade do erro
        // ser a MESMA em qualquer aparelho.
        val stableTitle = title.replace(Regex("\\d{2,}"), "N")
        val id = code(kind, stableTitle)
        enqueue(Report(id, kind, title.take(300), stack?.take(8000), context?.take(1000)))
    }

    private fun enqueue(r: Report) {
        val now = System.currentTimeMillis()
        val last = recent[r.code]
        // The timestamp is recorded before the save runs, so a second report of the same code
        // within 600000 ms (10 min) is dropped even if the first save failed. The map is only in
        // memory, so the window restarts with each process.
        if (last != null && now - last < 600_000) return // dedupe 10 min por código
        recent[r.code] = now
        scope.launch { save(r); flush() }
    }

    /** Identidade do erro — quem sentiu (quando, versão, device) NÃO entra no
     *  código. Kind + classe da causa raiz + a PRIMEIRA moldura do app
     *  (classe, método e linha). */
    private fun fromThrowable(kind: String, e: Throwable, context: String?): Report {
        // Walks the cause chain, stopping at a self-referencing cause and at 10 links, so a cyclic
        // chain cannot loop forever. The list always has at least e, so last() cannot fail.
        val causes = generateSequence(e) { it.cause?.takeIf { c -> c !== it } }.take(10).toList()
        val root = causes.last()
        // 1º: a primeira moldura do app ao longo de TODA a cadeia de causas, fora das
        // de API e do próprio relator.
        val appNoise = listOf("com.fennotro.app.data.api.", "com.fennotro.app.util.ErrorReporter")
        // The fallbacks go from an app frame outside the API package and the reporter, to any app
        // frame of the root, to the root's top frame. If the stack is empty, the frame is null and
        // the code hashes the text "null.null:null".
        val firstAppFrame = causes.asSequence()
            .flatMap { it.stackTrace.asSequence() }
            .firstOrNull { it.className.startsWith("com.fennotro") && appNoise.none { p -> it.className.startsWith(p) } }
            ?: root.stackTrace.firstOrNull { it.className.startsWith("com.fennotro") }
            ?: root.stackTrace.firstOrNull()
        val topTxt = firstAppFrame?.let {
            " — " + it.className.substringAfterLast('.') + "." + it.methodName + ":" + it.lineNumber
        } ?: ""
        val via = if (root !== e) "${e.javaClass.simpleName} ← " else ""
        val title = "$via${root.javaClass.simpleName}: ${root.message.orEmpty().take(180)}$topTxt"
        val id = code(kind, root.javaClass.name + "|" +
            "${firstAppFrame?.className}.${firstAppFrame?.methodName}:${firstAppFrame?.lineNumber}")
        return Report(
            code = id, kind = kind, title = title,
            stack = e.stackTraceToString().take(8000),
            context = context?.take(1000),
        )
    }

    /** AND-<até 6 letras do kind>-<6 hex>. Código estável para o erro, mas NÃO traz quem
     *  sentiu, quando ou em qual versão/aparelho — isso é estado por acontecimento,
     *  fica fora da identidade. */
    private fun code(kind: String, signature: String): String {
        // For kind "net-io" the letters are "NETIO". A kind with no ASCII letters becomes "ERR",
        // though the hash still uses the raw kind.
        val letters = kind.uppercase().filter { it in 'A'..'Z' }.take(6).ifEmpty { "ERR" }
        val sha = MessageDigest.getInstance("SHA-1").digest(
            "android|$kind|$signature".toByteArray(Charsets.UTF_8))
        // Only the first 3 bytes of the SHA-1 are used, giving 6 hex digits (16^6 possible codes),
        // so different signatures can collide.
        return "AND" + "-" + letters + "-" + sha.take(3).joinToString("") { "%02X".format(it) }
    }

    private fun getDir(): java.io.File {
        val d = java.io.File(app.filesDir, "error_reports")
        d.mkdirs()
        return d
    }

    private fun save(r: Report) {
        try {
            val dir = getDir()
            // Teto de 50 arquivos: apaga os mais antigos.
            val files = dir.listFiles()?.sortedBy { it.lastModified() } ?: emptyList()
            // Deletes enough of the oldest files to leave room for the new one: with 50 files, 50
            // - 50 + 1 = 1 is removed, and the folder holds 50 after the write.
            if (files.size >= MAX_FILES) files.take(files.size - MAX_FILES + 1).forEach { it.delete() }
            val file = java.io.File(dir, "${System.currentTimeMillis()}-${r.code}.json")
            file.writeText(gson.toJson(r))
        } catch (e: Exception) {
            Log.w(TAG, "save failed", e) // relato não pode derrubar o app
        }
    }

    /** Tenta enviar os arquivos pendentes (online). Off-line/erro = espera pra depois. */
    fun flush() {
        // Only one send runs at a time. A call made while a send is running returns at once, and
        // those files wait for the next flush.
        if (!::app.isInitialized || !sending.compareAndSet(false, true)) return
        scope.launch {
            try {
                // Sends at most the 20 oldest files per call. The rest stay on disk for later
                // calls.
                val files = getDir().listFiles()?.sortedBy { it.lastModified() }?.take(20) ?: return@launch
                if (files.isEmpty()) return@launch
                val reports = files.mapNotNull {
                    // A file that cannot be parsed is deleted so it cannot block the queue
                    // forever.
                    try { gson.fromJson(it.readText(), Report::class.java) } catch (_: Exception) { it.delete(); null }
                }
                val body = gson.toJson(mapOf("errors" to reports))
                    .toRequestBody("application/json".toMediaType())
                val req = Request.Builder()
                    .url(ApiClient.serverUrl("https://reports.example/api/errors"))
                    .post(body).build()
                ApiClient.sharedOkHttpClient().newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) files.forEach { it.delete() }
                }
            } catch (_: Exception) {
                // Sem internet agora — fica na fila pra próxima abertura.
            } finally {
                // Released in finally so an exception or early return never leaves the flag stuck
                // at true.
                sending.set(false)
            }
        }
    }

    // === Motivos de saída do SISTEMA =====================================
    // Pega o que a JVM não vê: ANR e travamento nativo. API 30+.

    private const val EXIT_ANR = 6
    private const val EXIT_CRASH_NATIVE = 5

    private fun collectExitReasons() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val prefs = app.getSharedPreferences("error_reporter", Context.MODE_PRIVATE)
        val since = prefs.getLong("last_exit_ts", 0L)
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // newest only advances, so the stored anchor is the latest exit timestamp seen, including
        // exits that were not processed.
        var newest = since
        am.getHistoricalProcessExitReasons(app.packageName, 0, 15).forEach { ex ->
            // A flag `since` evita reprocessar em toda abertura.
            if (ex.timestamp <= since) return@forEach
            newest = maxOf(newest, ex.timestamp)
            // Primeira abertura na build: só ancora o tempo, NÃO processa o histórico
            // antigo do aparelho inteiro (ANRs de meses atrás não viram rajada de "novos").
            if (since == 0L) return@forEach
            when (ex.reason) {
                EXIT_ANR -> {
                    // O stack do main thread identifica o código que travou; o código
                    // agrupa pela 1ª linha do app nele.
                    val trace = try {
                        ex.traceInputStream?.bufferedReader()?.use { it.readText() }
                    } catch (_: Exception) { null }
                    val mainBlock = trace?.let { mainThreadBlock(it) }
                    val appFrame = mainBlock?.lineSequence()?.map { it.trim() }
                        ?.firstOrNull { it.startsWith("at com.fennotro") }
                        ?: mainBlock?.lineSequence()?.map { it.trim() }?.firstOrNull { it.startsWith("at ") }
                    val where = appFrame?.let { " — " + it.removePrefix("at ").substringBefore('(') } ?: ""
                    save(Report(
                        code = code("anr", appFrame ?: (ex.description ?: "")),
                        kind = "anr",
                        title = "App congelou (ANR)$where",
                        stack = mainBlock?.take(8000),
                        context = ex.description?.take(500),
                    ))
                }
                EXIT_CRASH_NATIVE -> save(Report(
                    code = code("native", ex.description ?: ""),
                    kind = "native",
                    title = ("Travamento nativo" + (ex.description?.let { ": $it" } ?: "")).take(300),
                    stack = null,
                    context = "importance=${ex.importance}",
                ))
                // Os demais motivos de saída são ignorados.
            }
        }
        // If no exit was found, the current time is stored, so the next launch does not treat the
        // old history as a first run again.
        prefs.edit().putLong("last_exit_ts", newest.takeIf { it != 0L } ?: System.currentTimeMillis()).apply()
    }

    /** Recorta o bloco do main thread do dump de ANR. */
    private fun mainThreadBlock(trace: String): String {
        val start = trace.indexOf("\"main\"")
        // With no "main" thread header, the first 4000 characters of the dump are used.
        if (start < 0) return trace.take(4000)
        // The main thread's block ends at the first blank line after its header.
        val end = trace.indexOf("\n\n", start)
        return trace.substring(start, if (end < 0) trace.length else end)
    }
}
