/*
 * Keeps a durable first-in, first-out queue of diagnostic sample files on disk and uploads them
 * over HTTPS to one allowed host. enqueueAndTryUploadBlocking copies and hashes the file, records
 * metadata beside it under queueLock, then tries one upload at once. flushPendingAsync later
 * drains the remaining items, oldest first, on one background thread. Both paths claim an item by
 * adding its id to inFlightIds under queueLock and release it in a finally block, so one item is
 * never uploaded by two threads at once. Failures that may clear later keep the files and store a
 * reason in the metadata, while permanent rejects delete the item.
 */
package top.drarivan.carbonoffice.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Cola durable de muestras de diagnóstico (binarios) para incidencias técnicas.
 *
 * Flujo:
 * 1) [enqueueAndTryUploadBlocking] copia el documento a almacenamiento local
 *    (`filesDir/pending_bug_samples/`) e intenta subirlo de inmediato.
 * 2) El binario se guarda como `<uuid>.bin` y su metadata como `<uuid>.meta.json`.
 * 3) Orden FIFO con reintentos hasta que el servidor acepte la muestra.
 */
object PendingBugSampleQueue {

    private const val TAG = "PendingBugSampleQueue"

    /**
     * Every request URL, including each redirect target, goes through validateDrarivanEndpoint,
     * which accepts only https and the single ALLOWED_HOST.
     */
    const val UPLOAD_URL = "https://support.example/soporte/api/carbonoffice/bug-sample"
    /**
     * Queried with GET before any upload; its answer decides whether an item is sent, kept as
     * storage-full, or dropped as too large.
     */
    const val QUOTA_URL = "https://support.example/soporte/api/carbonoffice/sample-quota"
    /**
     * Receives the stored pendingTicketJson payload when an item has no ticket id yet, so that the
     * ticket exists before its sample is sent.
     */
    private const val TICKETS_URL = "https://support.example/soporte/api/tickets"

    /** Tamaño máximo del binario (.bin) por item. */
    const val MAX_SINGLE_FILE_BYTES: Long = 25L * 1024L * 1024L

    /** Tope del espacio local pendiente. */
    const val MAX_LOCAL_QUEUE_BYTES: Long = 100L * 1024L * 1024L

    /** Máximo de muestras en cola local. */
    const val MAX_QUEUE_ITEMS: Int = 8

    /** Cooldown mínimo entre auto-flush. */
    const val FLUSH_COOLDOWN_MS: Long = 3 * 60 * 1000L

    /**
     * The connect timeout is shared by all three requests. The read timeouts differ per request,
     * and the upload gets the longest because the server answers only after the whole body
     * arrives.
     */
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val QUOTA_READ_TIMEOUT_MS = 12_000
    private const val TICKET_READ_TIMEOUT_MS = 15_000
    private const val UPLOAD_READ_TIMEOUT_MS = 60_000
    /**
     * Caps how many characters of any response body are read, so a large error page cannot fill
     * memory.
     */
    private const val MAX_RESPONSE_CHARS = 16_384
    /**
     * One buffer size used for staging copy and hash, upload streaming and the fallback copy in
     * moveFileReplacing.
     */
    private const val STREAM_BUFFER_BYTES = 65_536
    private const val META_SUFFIX = ".meta.json"
    private const val BIN_SUFFIX = ".bin"
    private const val QUEUE_DIR_NAME = "pending_bug_samples"
    /**
     * The request loops run MAX_REDIRECT_HOPS + 1 times, so at most two redirects are followed
     * before the last response is taken as final.
     */
    private const val MAX_REDIRECT_HOPS = 2
    /**
     * Compared exactly with the lowercased URL host, so subdomains or other hosts make validation
     * throw.
     */
    private const val ALLOWED_HOST = "support.example"
    /**
     * Temp files newer than this survive pruning, because enqueueAndTryUploadBlocking writes its
     * .bin.tmp outside queueLock and may still be copying.
     */
    private const val ORPHAN_TMP_AGE_MS = 5 * 60 * 1000L

    /**
     * Values stored in each item's lastReason; getSummary turns STORAGE_FULL and OFFLINE into the
     * hasStorageFull and hasOffline flags.
     */
    const val REASON_STORAGE_FULL = "STORAGE_FULL"
    const val REASON_OFFLINE = "OFFLINE"
    const val REASON_PENDING = "PENDING"

    /**
     * Result kinds of enqueueAndTryUploadBlocking. QUEUED_OFFLINE is also returned when the item
     * is already owned by a background upload or when the server asks to retry later.
     */
    enum class Outcome {
        UPLOADED,
        QUEUED_STORAGE_FULL,
        QUEUED_OFFLINE,
        FILE_TOO_LARGE,
        LOCAL_QUEUE_FULL,
        ERROR
    }

    /**
     * sampleId is filled only on UPLOADED. The message is either a localized local text or text
     * taken from the server response.
     */
    data class UploadAttemptResult(
        val outcome: Outcome,
        val sampleId: String = "",
        val ticketId: String = "",
        val message: String = ""
    )

    /**
     * totalBytes prefers the real .bin length over the size recorded in metadata.
     */
    data class QueueSummary(
        val count: Int,
        val totalBytes: Long,
        val hasStorageFull: Boolean,
        val hasOffline: Boolean
    )

    /**
     * Written by the flush worker at the start of each run and read on the caller's thread for the
     * cooldown check, hence volatile.
     */
    @Volatile
    private var lastAutoFlushMs: Long = 0L

    /**
     * Uses 1024-based units and clamps negatives to zero. For example 1536 gives "1.5 KB", 5242880
     * gives "5.0 MB" and -3 gives "0 B". Locale.US keeps the decimal point a dot.
     */
    fun formatHumanSize(bytes: Long): String {
        val value = bytes.coerceAtLeast(0L)
        if (value < 1024L) return "$value B"
        if (value < 1024L * 1024L) {
            val kb = value.toDouble() / 1024.0
            return String.format(Locale.US, "%.1f KB", kb)
        }
        val mb = value.toDouble() / (1024.0 * 1024.0)
        return String.format(Locale.US, "%.1f MB", mb)
    }

    /**
     * Optimistic: it returns true when the connectivity service is missing or any call throws. It
     * returns false only when there is no active network, no capabilities, or no INTERNET
     * capability.
     */
    fun isNetworkLikelyAvailable(context: Context): Boolean {
        return runCatching {
            val app = context.applicationContext ?: context
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrDefault(true)
    }

    /**
     * Copia/enqueue el documento local, intenta anclar el ticket y subir (si hay red/cuota).
     * Bloquea al worker thread del caller: invocar SIEMPRE fuera del main thread.
     */
    fun enqueueAndTryUploadBlocking(
        context: Context,
        sourceFile: File,
        formatBadge: String,
        ticketId: String,
        pendingTicketPayloadJson: String?,
        appVersion: String,
        note: String
    ): UploadAttemptResult {
        // Uses the application context when one exists; otherwise the given context is used.
        val app = context.applicationContext ?: context
        // Trims the ticket id, keeps only printable ASCII without spaces (codes 33..126) and at
        // most 64 characters; a blank id gives "".
        val safeTicketId = sanitizeHeaderToken(ticketId, 64)
        // The pending ticket payload is kept only when there is no ticket id, since an item with a
        // ticket id needs no new ticket.
        val safePendingJson = if (safeTicketId.isEmpty()) {
            pendingTicketPayloadJson?.trim().orEmpty()
        } else {
            ""
        }
        // A version that sanitizes to empty falls back to the reporter's version name for this
        // app.
        val appVersionSafe = sanitizeHeaderToken(appVersion, 32).ifEmpty {
            DrarivanBugReporter.getVersionName(app)
        }
        // The format is sanitized first because sanitizeExtension falls back to it when the file's
        // own extension is unusable.
        val formatSafe = sanitizeFormat(formatBadge)
        val extSafe = sanitizeExtension(sourceFile, formatSafe)
        val noteSafe = sanitizeHeaderNote(note)

        // Checks run cheapest first, and none of them writes to disk, so early returns leave
        // nothing to clean up.
        if (!sourceFile.isFile || !sourceFile.canRead()) {
            return UploadAttemptResult(
                outcome = Outcome.ERROR,
                ticketId = safeTicketId,
                message = localized(
                    "No se pudo leer el archivo seleccionado.",
                    "Could not read the selected file."
                )
            )
        }

        // If length() throws, the size counts as 0 and the file is reported as empty.
        val sourceSize = runCatching { sourceFile.length() }.getOrDefault(0L)
        if (sourceSize <= 0L) {
            return UploadAttemptResult(
                outcome = Outcome.ERROR,
                ticketId = safeTicketId,
                message = localized("El archivo está vacío.", "The file is empty.")
            )
        }
        // This early check uses the reported length. The copy loop below checks again against the
        // bytes actually read, because the file can change between the two.
        if (sourceSize > MAX_SINGLE_FILE_BYTES) {
            return UploadAttemptResult(
                outcome = Outcome.FILE_TOO_LARGE,
                ticketId = safeTicketId,
                message = localized(
                    "El archivo supera el límite de 25 MB.",
                    "The file exceeds the 25 MB limit."
                )
            )
        }

        // The directory sits under the app's private filesDir. A failed mkdirs on a directory that
        // does not exist yet ends the call with ERROR.
        val queueDir = getQueueDir(app)
        if (!queueDir.exists() && !queueDir.mkdirs()) {
            return UploadAttemptResult(
                outcome = Outcome.ERROR,
                ticketId = safeTicketId,
                message = localized(
                    "No se pudo preparar la cola local.",
                    "Could not prepare local queue storage."
                )
            )
        }

        // A random UUID without dashes gives 32 lowercase hex characters, which passes
        // VALID_ID_REGEX (16 to 64 hex).
        val binId = UUID.randomUUID().toString().replace("-", "")
        // The name ends in ".tmp", so pruneOrphansLocked treats it as temporary and removes it
        // only after ORPHAN_TMP_AGE_MS.
        val binTmp = File(queueDir, "$binId$BIN_SUFFIX.tmp")

        // Copia directa source -> bin.tmp con hash incremental.
        var stagedBytes = 0L
        // Copies and hashes in one pass without holding queueLock. runCatching is inline, so the
        // return statements inside it leave enqueueAndTryUploadBlocking itself.
        val sha256Hex = runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(STREAM_BUFFER_BYTES)
            var total = 0L
            sourceFile.inputStream().use { inp ->
                FileOutputStream(binTmp, false).use { out ->
                    while (true) {
                        val read = inp.read(buffer)
                        if (read <= 0) break
                        total += read
                        // For example, a file that grows to MAX_SINGLE_FILE_BYTES + 1 while being
                        // read stops here; the partial temp file is deleted and FILE_TOO_LARGE is
                        // returned.
                        if (total > MAX_SINGLE_FILE_BYTES) {
                            runCatching { binTmp.delete() }
                            return UploadAttemptResult(
                                outcome = Outcome.FILE_TOO_LARGE,
                                ticketId = safeTicketId,
                                message = localized(
                                    "El archivo supera el límite de 25 MB.",
                                    "The file exceeds the 25 MB limit."
                                )
                            )
                        }
                        // The digest is updated with exactly the bytes written, so the stored hash
                        // matches the staged copy, not a later state of the source.
                        digest.update(buffer, 0, read)
                        out.write(buffer, 0, read)
                    }
                    out.flush()
                }
            }
            // The real byte count is kept instead of sourceSize; it feeds the queue-size check and
            // the sizeBytes metadata.
            stagedBytes = total
            if (total <= 0L) {
                runCatching { binTmp.delete() }
                return UploadAttemptResult(
                    outcome = Outcome.ERROR,
                    ticketId = safeTicketId,
                    message = localized("El archivo está vacío.", "The file is empty.")
                )
            }
            // Produces 64 lowercase hex characters, the only form readMetaLocked accepts for
            // sha256.
            bytesToHexLower(digest.digest())
        }.getOrElse { throwable ->
            runCatching { binTmp.delete() }
            // Only the exception class name is logged, not its message.
            Log.w(TAG, "Failed staging diagnostic sample: ${throwable.javaClass.simpleName}")
            return UploadAttemptResult(
                outcome = Outcome.ERROR,
                ticketId = safeTicketId,
                message = localized(
                    "No se pudo copiar el archivo para envío.",
                    "Could not stage the file for upload."
                )
            )
        }

        // Inside the lock: prune, load, deduplicate or check capacity, rename into place, write
        // metadata, and claim the id. Another thread therefore never sees a half-made item.
        val created: PendingItem = synchronized(queueLock) {
            // Pruning first keeps stale temp files and orphaned halves out of the item list and
            // the size totals below.
            pruneOrphansLocked(queueDir)
            val allItems = loadAllItemsLocked(queueDir)

            // Deduplicates by content: the same bytes enqueued again reuse the existing item, as
            // long as its .bin is still present.
            val existing = allItems.firstOrNull {
                it.sha256.equals(sha256Hex, ignoreCase = true) && binFileFor(queueDir, it.id).isFile
            }
            if (existing != null) {
                runCatching { binTmp.delete() }
                // Merge rule: an existing ticket id wins, else the new one is used. The pending
                // ticket JSON is cleared once any ticket id is known, and an existing non-blank
                // note is kept.
                val mergedTicketId = existing.ticketId.ifBlank { safeTicketId }
                val mergedPendingJson = if (mergedTicketId.isNotEmpty()) {
                    ""
                } else {
                    existing.pendingTicketJson.ifBlank { safePendingJson }
                }
                val mergedNote = if (existing.note.isBlank()) noteSafe else existing.note
                val merged = existing.copy(
                    ticketId = mergedTicketId,
                    pendingTicketJson = mergedPendingJson,
                    note = mergedNote
                )
                // The merged metadata is saved before the claim check, so a background upload that
                // already owns the item can pick up the merged ticket data when it re-reads the
                // metadata.
                writeMetaAtomicLocked(queueDir, merged)
                // add returns false when another thread already claimed this id, so this call
                // returns without uploading.
                if (!inFlightIds.add(merged.id)) {
                    return UploadAttemptResult(
                        outcome = Outcome.QUEUED_OFFLINE, // reuse semantics: background task already owns it
                        ticketId = mergedTicketId,
                        message = localized(
                            "Envío ya en curso en segundo plano.",
                            "Upload already in progress in the background."
                        )
                    )
                }
                merged
            } else {
                // The capacity check applies only to new content. For example, 7 queued items
                // totalling 90 MB plus 12 MB staged gives 102 MB, over the 100 MB cap, and is
                // refused; an eighth item is refused whatever its size.
                val totalQueue = allItems.sumOf { it.sizeBytes.coerceAtLeast(0L) }
                if (allItems.size >= MAX_QUEUE_ITEMS || totalQueue + stagedBytes > MAX_LOCAL_QUEUE_BYTES) {
                    runCatching { binTmp.delete() }
                    return UploadAttemptResult(
                        outcome = Outcome.LOCAL_QUEUE_FULL,
                        ticketId = safeTicketId,
                        message = localized(
                            "La cola local alcanzó el límite (máx. 8 archivos o 100 MB). Libera envíos en Ajustes.",
                            "Local pending queue is full (max 8 files or 100 MB). Manage pending uploads in Settings."
                        )
                    )
                }

                // The final .bin appears only after the capacity checks pass, so a refused file
                // never counts against the queue.
                val destBin = binFileFor(queueDir, binId)
                if (!moveFileReplacing(binTmp, destBin)) {
                    runCatching { binTmp.delete() }
                    return UploadAttemptResult(
                        outcome = Outcome.ERROR,
                        ticketId = safeTicketId,
                        message = localized(
                            "No se pudo guardar el archivo en la cola local.",
                            "Could not store the file in the local queue."
                        )
                    )
                }
                val fresh = PendingItem(
                    id = binId,
                    ticketId = safeTicketId,
                    pendingTicketJson = safePendingJson,
                    ext = extSafe,
                    formatBadge = formatSafe,
                    appVersion = appVersionSafe,
                    note = noteSafe,
                    sha256 = sha256Hex,
                    sizeBytes = stagedBytes,
                    createdAtMs = System.currentTimeMillis(),
                    lastReason = REASON_PENDING
                )
                // If the metadata cannot be written, the .bin is removed at once; a .bin without
                // metadata would otherwise count as an orphan.
                if (!writeMetaAtomicLocked(queueDir, fresh)) {
                    runCatching { destBin.delete() }
                    return UploadAttemptResult(
                        outcome = Outcome.ERROR,
                        ticketId = safeTicketId,
                        message = localized(
                            "No se pudieron guardar los metadatos locales.",
                            "Could not write local queue metadata."
                        )
                    )
                }
                // The id is claimed before queueLock is released, so a flush worker that starts
                // now skips this item.
                inFlightIds.add(fresh.id)
                fresh
            }
        }

        // The network attempt runs outside queueLock. The finally block releases the claim after
        // any outcome or exception.
        return try {
            attemptSingleItemBlocking(app, queueDir, created)
        } finally {
            synchronized(queueLock) { inFlightIds.remove(created.id) }
        }
    }

    /**
     * Auto-flush best-effort (máx. un hilo a la vez); los callbacks se publican en el main thread.
     */
    fun flushPendingAsync(
        context: Context,
        force: Boolean = false,
        onDone: ((uploadedCount: Int, pendingCount: Int, storageFull: Boolean) -> Unit)? = null
    ) {
        // The callback is always posted through the main-looper handler, whatever thread runs the
        // rest.
        val app = context.applicationContext ?: context
        val mainHandler = Handler(Looper.getMainLooper())
        val queueDir = getQueueDir(app)
        // A cheap check without the lock that only asks whether any metadata file exists; the
        // worker does the full validation.
        val hasMeta = runCatching {
            queueDir.isDirectory &&
                queueDir.listFiles { f -> f.isFile && f.name.endsWith(META_SUFFIX) }?.isNotEmpty() == true
        }.getOrDefault(false)
        if (!hasMeta) {
            // Early exits call onDone only when force is true; non-forced calls that stop here
            // stay silent.
            if (force && onDone != null) mainHandler.post { onDone(0, 0, false) }
            return
        }

        val now = System.currentTimeMillis()
        // Cooldown example: with the last run at time t, a non-forced call at t + 2 minutes is
        // ignored and one at t + 3 minutes proceeds; force skips the cooldown.
        if (!force && now - lastAutoFlushMs < FLUSH_COOLDOWN_MS) {
            return
        }

        // No worker thread starts when the device looks offline. A forced caller still gets the
        // current count, with storageFull reported as false.
        if (!isNetworkLikelyAvailable(app)) {
            if (force && onDone != null) {
                val summary = getSummary(app)
                mainHandler.post {
                    onDone(0, summary.count, false)
                }
            }
            return
        }

        // compareAndSet lets only one worker run at a time. The flag is reset in the thread's
        // finally block, so a crash inside the worker cannot leave it set.
        if (!flushing.compareAndSet(false, true)) {
            if (force && onDone != null) {
                val summary = getSummary(app)
                mainHandler.post { onDone(0, summary.count, summary.hasStorageFull) }
            }
            return
        }

        // The worker runs at background priority; if setting the priority fails, the worker still
        // runs.
        val thread = Thread {
            try {
                runCatching {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                }
                runFlushWorkerBlocking(app, queueDir, mainHandler, onDone)
            } catch (t: Throwable) {
                Log.w(TAG, "Pending sample flush failed: ${t.javaClass.simpleName}")
                if (onDone != null) {
                    val summary = getSummary(app)
                    mainHandler.post { onDone(0, summary.count, summary.hasStorageFull) }
                }
            } finally {
                flushing.set(false)
            }
        }.apply {
            // A daemon thread does not keep the process alive on its own.
            isDaemon = true
            name = "support-sample-flush"
        }
        thread.start()
    }

    private fun runFlushWorkerBlocking(
        appCtx: Context,
        queueDir: File,
        mainHandler: Handler,
        onDone: ((Int, Int, Boolean) -> Unit)?
    ) {
        // Stamped at the start, so failed or empty runs also start a new cooldown.
        lastAutoFlushMs = System.currentTimeMillis()

        // A snapshot sorted oldest first, without items that an enqueue call has claimed. Each
        // item is still claimed again one by one below.
        val items = synchronized(queueLock) {
            pruneOrphansLocked(queueDir)
            loadAllItemsLocked(queueDir)
                .filter { it.id !in inFlightIds }
                .sortedWith(CreatedAtComparator())
        }
        if (items.isEmpty()) {
            if (onDone != null) {
                val summary = getSummary(appCtx)
                mainHandler.post {
                    onDone(0, summary.count, summary.hasStorageFull)
                }
            }
            return
        }

        // Quota is fetched once per run with the app's current version, not each item's stored
        // version.
        val quota = fetchQuotaBlocking(DrarivanBugReporter.getVersionName(appCtx))
        if (quota == null) {
            // Unreachable quota marks items OFFLINE but keeps any STORAGE_FULL mark, so that
            // signal survives a later network failure.
            markItemsReason(queueDir, items.map { it.id }, REASON_OFFLINE, onlyIfNotStorageFull = true)
            if (onDone != null) {
                val summary = getSummary(appCtx)
                mainHandler.post { onDone(0, summary.count, false) }
            }
            return
        }

        // A server that refuses uploads marks every snapshot item STORAGE_FULL, overwriting
        // OFFLINE or PENDING.
        if (!quota.acceptingUploads) {
            markItemsReason(queueDir, items.map { it.id }, REASON_STORAGE_FULL, onlyIfNotStorageFull = false)
            if (onDone != null) {
                val summary = getSummary(appCtx)
                mainHandler.post { onDone(0, summary.count, true) }
            }
            return
        }

        var uploaded = 0
        var storageFullHit = false
        // A local budget that shrinks after each success, so later items are checked without
        // querying the quota again.
        var availableRemaining = quota.availableBytes

        for (item in items) {
            // The claim re-reads metadata from disk, because the snapshot may be stale, for
            // example after an enqueue merged a ticket id. Items that are claimed or gone are
            // skipped; an item whose .bin vanished is deleted.
            val claimed = synchronized(queueLock) {
                if (item.id in inFlightIds) return@synchronized null
                val meta = readMetaLocked(metaFileFor(queueDir, item.id)) ?: return@synchronized null
                if (!binFileFor(queueDir, meta.id).isFile) {
                    deleteItemLocked(queueDir, meta.id)
                    return@synchronized null
                }
                inFlightIds.add(meta.id)
                meta
            } ?: continue

            try {
                var current = claimed
                // Items still lacking a ticket post their pending ticket first, the same way
                // attemptSingleItemBlocking does.
                if (current.ticketId.isEmpty() && current.pendingTicketJson.isNotBlank()) {
                    when (val ticketOutcome = postPendingTicketBlocking(current.pendingTicketJson, current.appVersion)) {
                        is TicketPostOutcome.Sent -> {
                            current = current.copy(
                                ticketId = sanitizeHeaderToken(ticketOutcome.ticketId, 64),
                                pendingTicketJson = ""
                            )
                            synchronized(queueLock) { writeMetaAtomicLocked(queueDir, current) }
                        }
                        is TicketPostOutcome.PermanentDrop -> {
                            // A permanent ticket rejection clears the payload, so the sample is
                            // uploaded without a ticket and the payload is not posted again.
                            current = current.copy(pendingTicketJson = "")
                            synchronized(queueLock) { writeMetaAtomicLocked(queueDir, current) }
                        }
                        is TicketPostOutcome.RetryLater -> {
                            // A ticket that must be retried stops the whole run, so no newer item
                            // is uploaded ahead of this one.
                            updateItemReason(queueDir, current.id, ticketOutcome.reason)
                            break
                        }
                    }
                }

                val binFile = binFileFor(queueDir, current.id)
                val fileSize = if (binFile.isFile) binFile.length() else 0L
                // Items with a missing or empty file, or one over the local or server limit, can
                // never succeed and are deleted. A server maxFileBytes of 0 skips the server-limit
                // check.
                if (fileSize <= 0L || fileSize > MAX_SINGLE_FILE_BYTES ||
                    (quota.maxFileBytes > 0L && fileSize > quota.maxFileBytes)
                ) {
                    synchronized(queueLock) { deleteItemLocked(queueDir, current.id) }
                    continue
                }
                // Example: with 10 MB of budget left, a 12 MB item is marked STORAGE_FULL and the
                // run stops, keeping order instead of sending smaller, newer items.
                if (fileSize > availableRemaining) {
                    updateItemReason(queueDir, current.id, REASON_STORAGE_FULL)
                    storageFullHit = true
                    break
                }

                when (val outcome = uploadSampleBinaryBlocking(binFile, current)) {
                    is SamplePostOutcome.Uploaded -> {
                        synchronized(queueLock) { deleteItemLocked(queueDir, current.id) }
                        uploaded += 1
                        // Clamped at zero so a server that counts differently cannot make the
                        // budget negative.
                        availableRemaining = (availableRemaining - fileSize).coerceAtLeast(0L)
                    }
                    is SamplePostOutcome.StorageFull -> {
                        updateItemReason(queueDir, current.id, REASON_STORAGE_FULL)
                        storageFullHit = true
                        break
                    }
                    is SamplePostOutcome.PermanentReject -> {
                        synchronized(queueLock) { deleteItemLocked(queueDir, current.id) }
                        // No detenemos toda la cola por un error permanente de un solo item.
                    }
                    is SamplePostOutcome.RetryLater -> {
                        // A temporary server or network failure marks the item with its reason and
                        // stops the run; the item stays first for the next flush.
                        updateItemReason(queueDir, current.id, outcome.reason)
                        break
                    }
                }
            } finally {
                // Releases the claim by item.id, which equals current.id because copy never
                // changes the id.
                synchronized(queueLock) { inFlightIds.remove(item.id) }
            }
        }

        if (onDone != null) {
            val summary = getSummary(appCtx)
            mainHandler.post {
                // storageFull is reported if this run hit a full server or any remaining item
                // still carries a STORAGE_FULL mark.
                onDone(uploaded, summary.count, storageFullHit || summary.hasStorageFull)
            }
        }
    }

    /**
     * Loading the items also deletes unreadable metadata and metadata without a .bin, so a summary
     * can shrink the queue on disk.
     */
    fun getSummary(context: Context): QueueSummary {
        val app = context.applicationContext ?: context
        val queueDir = getQueueDir(app)
        if (!queueDir.isDirectory) return QueueSummary(0, 0L, false, false)
        synchronized(queueLock) {
            val items = loadAllItemsLocked(queueDir)
            if (items.isEmpty()) return QueueSummary(0, 0L, false, false)
            var total = 0L
            var storageFull = false
            var offline = false
            for (item in items) {
                val binFile = binFileFor(queueDir, item.id)
                // A STORAGE_FULL mark takes precedence per item, so one item adds to at most one
                // flag.
                total += if (binFile.isFile) binFile.length() else item.sizeBytes.coerceAtLeast(0L)
                if (item.lastReason == REASON_STORAGE_FULL) storageFull = true
                else if (item.lastReason == REASON_OFFLINE) offline = true
            }
            return QueueSummary(
                count = items.size,
                totalBytes = total,
                hasStorageFull = storageFull,
                hasOffline = offline
            )
        }
    }

    /**
     * Returns the number of metadata files found before deletion, then deletes every plain file in
     * the directory, temp files included, without checking inFlightIds.
     */
    fun clearAll(context: Context): Int {
        val app = context.applicationContext ?: context
        val queueDir = getQueueDir(app)
        if (!queueDir.isDirectory) return 0
        synchronized(queueLock) {
            val items = queueDir.listFiles { f -> f.isFile && f.name.endsWith(META_SUFFIX) }
            val count = items?.size ?: 0
            queueDir.listFiles()?.forEach { child -> runCatching { child.delete() } }
            return count
        }
    }

    /**
     * Order: network check, pending ticket, quota, size checks, storage check, upload. The ticket
     * is posted before the quota is read, so it can be created even when the sample must wait for
     * space.
     */
    private fun attemptSingleItemBlocking(
        appCtx: Context,
        queueDir: File,
        initialItem: PendingItem
    ): UploadAttemptResult {
        // Offline items keep their files and are marked OFFLINE for the next flush.
        if (!isNetworkLikelyAvailable(appCtx)) {
            updateItemReason(queueDir, initialItem.id, REASON_OFFLINE)
            return UploadAttemptResult(
                outcome = Outcome.QUEUED_OFFLINE,
                ticketId = initialItem.ticketId,
                message = localized(
                    "Sin conexión a Internet.",
                    "No internet connection."
                )
            )
        }

        var current = initialItem
        if (current.ticketId.isEmpty() && current.pendingTicketJson.isNotBlank()) {
            when (val ticketOutcome = postPendingTicketBlocking(current.pendingTicketJson, current.appVersion)) {
                is TicketPostOutcome.Sent -> {
                    current = current.copy(
                        ticketId = sanitizeHeaderToken(ticketOutcome.ticketId, 64),
                        pendingTicketJson = ""
                    )
                    synchronized(queueLock) { writeMetaAtomicLocked(queueDir, current) }
                }
                is TicketPostOutcome.PermanentDrop -> {
                    current = current.copy(pendingTicketJson = "")
                    synchronized(queueLock) { writeMetaAtomicLocked(queueDir, current) }
                }
                is TicketPostOutcome.RetryLater -> {
                    // Any ticket response other than 2xx, 400 or 422, or any exception, ends here
                    // with QUEUED_OFFLINE, for example HTTP 500.
                    updateItemReason(queueDir, initialItem.id, ticketOutcome.reason)
                    return UploadAttemptResult(
                        outcome = Outcome.QUEUED_OFFLINE,
                        ticketId = initialItem.ticketId,
                        message = localized(
                            "Sin conexión en este momento.",
                            "Currently offline."
                        )
                    )
                }
            }
        }

        // Quota uses the item's stored version for its User-Agent.
        val quota = fetchQuotaBlocking(current.appVersion)
        if (quota == null) {
            updateItemReason(queueDir, current.id, REASON_OFFLINE)
            return UploadAttemptResult(
                outcome = Outcome.QUEUED_OFFLINE,
                ticketId = current.ticketId,
                message = localized("No se pudo conectar con support.example.", "Could not reach support.example.")
            )
        }

        val binFile = binFileFor(queueDir, current.id)
        val fileSize = if (binFile.isFile) binFile.length() else 0L
        // A missing or empty .bin cannot be recovered, so the leftover metadata is removed too.
        if (fileSize <= 0L) {
            synchronized(queueLock) { deleteItemLocked(queueDir, current.id) }
            return UploadAttemptResult(
                outcome = Outcome.ERROR,
                ticketId = current.ticketId,
                message = localized(
                    "El archivo pendiente ya no existe.",
                    "The staged file is no longer available."
                )
            )
        }

        // Oversize files are deleted, not kept; a server maxFileBytes of 0 disables only the
        // server-side comparison.
        if (fileSize > MAX_SINGLE_FILE_BYTES || (quota.maxFileBytes > 0L && fileSize > quota.maxFileBytes)) {
            synchronized(queueLock) { deleteItemLocked(queueDir, current.id) }
            return UploadAttemptResult(
                outcome = Outcome.FILE_TOO_LARGE,
                ticketId = current.ticketId,
                message = localized(
                    "El archivo supera el límite permitido por el servidor.",
                    "The file exceeds the server limit."
                )
            )
        }

        // Example: a 30 MB available quota and a 40 MB file keep the item as STORAGE_FULL, and
        // flushPendingAsync can retry later.
        if (!quota.acceptingUploads || fileSize > quota.availableBytes) {
            updateItemReason(queueDir, current.id, REASON_STORAGE_FULL)
            return UploadAttemptResult(
                outcome = Outcome.QUEUED_STORAGE_FULL,
                ticketId = current.ticketId,
                message = localized(
                    "El servidor de muestras (1 GB) está temporalmente lleno.",
                    "The sample server (1 GB) is temporarily full."
                )
            )
        }

        // Only a 413 rejection maps to FILE_TOO_LARGE; every other permanent reject, for example
        // 400, becomes ERROR. Both delete the item.
        return when (val outcome = uploadSampleBinaryBlocking(binFile, current)) {
            is SamplePostOutcome.Uploaded -> {
                synchronized(queueLock) { deleteItemLocked(queueDir, current.id) }
                UploadAttemptResult(
                    outcome = Outcome.UPLOADED,
                    sampleId = outcome.sampleId,
                    ticketId = current.ticketId
                )
            }
            is SamplePostOutcome.StorageFull -> {
                updateItemReason(queueDir, current.id, REASON_STORAGE_FULL)
                UploadAttemptResult(
                    outcome = Outcome.QUEUED_STORAGE_FULL,
                    ticketId = current.ticketId,
                    message = outcome.message
                )
            }
            is SamplePostOutcome.PermanentReject -> {
                synchronized(queueLock) { deleteItemLocked(queueDir, current.id) }
                UploadAttemptResult(
                    outcome = if (outcome.httpCode == 413) Outcome.FILE_TOO_LARGE else Outcome.ERROR,
                    ticketId = current.ticketId,
                    message = outcome.message
                )
            }
            is SamplePostOutcome.RetryLater -> {
                updateItemReason(queueDir, current.id, outcome.reason)
                UploadAttemptResult(
                    outcome = Outcome.QUEUED_OFFLINE,
                    ticketId = current.ticketId,
                    message = outcome.message
                )
            }
        }
    }

    /**
     * Returns null for any failure, which callers treat as offline. Unlike the POST requests, this
     * GET also follows 301 and 302 redirects.
     */
    private fun fetchQuotaBlocking(appVersion: String): QuotaInfo? {
        var currentUrl = QUOTA_URL
        val appVer = sanitizeHeaderToken(appVersion, 32).ifEmpty { "0.0.59" }
        val ua = "CarbonOffice-Android/$appVer"
        repeat(MAX_REDIRECT_HOPS + 1) { attempt ->
            var connection: HttpURLConnection? = null
            try {
                // Throws IOException for a non-https URL or another host; the catch block turns
                // that into null.
                val url = validateDrarivanEndpoint(currentUrl)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = QUOTA_READ_TIMEOUT_MS
                    useCaches = false
                    requestMethod = "GET"
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", ua)
                    setRequestProperty("Cache-Control", "no-cache")
                }
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_MOVED_PERM ||
                    code == HttpURLConnection.HTTP_MOVED_TEMP ||
                    code == 307 || code == 308
                ) {
                    // Redirects are followed only on the first two attempts. A third redirect
                    // falls through to the status check below and yields null.
                    if (attempt < MAX_REDIRECT_HOPS) {
                        val location = connection.getHeaderField("Location")
                        if (!location.isNullOrBlank()) {
                            // Location is resolved against the current URL, so relative targets
                            // work, and the target is validated before it is stored.
                            val nextUrl = URL(url, location.trim())
                            validateDrarivanEndpoint(nextUrl.toString())
                            currentUrl = nextUrl.toString()
                            return@repeat
                        }
                    }
                }
                // Non-2xx bodies come from errorStream, which may be null; readStreamBounded
                // returns "" in that case.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = readStreamBounded(stream, MAX_RESPONSE_CHARS)
                // HTTP 507 is turned into a quota with nothing available and uploads refused, so
                // callers take the storage-full path instead of the offline path.
                if (code == 507) {
                    return QuotaInfo(
                        ok = false,
                        usedBytes = 1_073_741_824L,
                        limitBytes = 1_073_741_824L,
                        availableBytes = 0L,
                        maxFileBytes = MAX_SINGLE_FILE_BYTES,
                        fileCount = 0,
                        acceptingUploads = false
                    )
                }
                // Only 200 with a non-blank body is parsed. Other success codes such as 204 return
                // null, like a network failure.
                if (code != HttpURLConnection.HTTP_OK || text.isBlank()) return null
                val json = JSONObject(text)
                val limit = json.optLong("limit_bytes", 1_073_741_824L).coerceAtLeast(0L)
                val used = json.optLong("used_bytes", 0L).coerceAtLeast(0L)
                // Missing fields get derived defaults. For example, limit 1000 and used 400
                // without available_bytes give 600. accepting_uploads then defaults to available >
                // 0, and invalid JSON throws into the catch block.
                val available = json.optLong("available_bytes", (limit - used).coerceAtLeast(0L)).coerceAtLeast(0L)
                val maxFile = json.optLong("max_file_bytes", MAX_SINGLE_FILE_BYTES).coerceAtLeast(0L)
                val sampleCount = json.optInt("file_count", 0).coerceAtLeast(0)
                val accepting = json.optBoolean("accepting_uploads", available > 0L)
                return QuotaInfo(
                    ok = json.optBoolean("ok", true),
                    usedBytes = used,
                    limitBytes = limit,
                    availableBytes = available,
                    maxFileBytes = maxFile,
                    fileCount = sampleCount,
                    acceptingUploads = accepting
                )
            } catch (t: Throwable) {
                Log.w(TAG, "Quota check failed: ${t.javaClass.simpleName}")
                return null
            } finally {
                runCatching { connection?.disconnect() }
            }
        }
        return null
    }

    /**
     * The same payload bytes are sent again on each hop. Only 307 and 308 are followed, since
     * those keep POST as the method.
     */
    private fun postPendingTicketBlocking(payloadJson: String, appVersion: String): TicketPostOutcome {
        val payloadBytes = payloadJson.toByteArray(StandardCharsets.UTF_8)
        var currentUrl = TICKETS_URL
        val appVer = sanitizeHeaderToken(appVersion, 32).ifEmpty { "0.0.59" }
        val ua = "CarbonOffice-Android/$appVer"
        repeat(MAX_REDIRECT_HOPS + 1) { hop ->
            var connection: HttpURLConnection? = null
            try {
                val url = validateDrarivanEndpoint(currentUrl)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = TICKET_READ_TIMEOUT_MS
                    useCaches = false
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("User-Agent", ua)
                    setRequestProperty("Cache-Control", "no-cache")
                    // The exact byte count is declared, so the body is streamed with a
                    // Content-Length instead of chunked encoding.
                    setFixedLengthStreamingMode(payloadBytes.size)
                }
                connection.outputStream.use { os ->
                    os.write(payloadBytes)
                    os.flush()
                }
                val code = connection.responseCode
                if (code == 307 || code == 308) {
                    if (hop < MAX_REDIRECT_HOPS) {
                        val location = connection.getHeaderField("Location")
                        if (!location.isNullOrBlank()) {
                            val nextUrl = URL(url, location.trim())
                            validateDrarivanEndpoint(nextUrl.toString())
                            currentUrl = nextUrl.toString()
                            return@repeat
                        }
                    }
                }
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = readStreamBounded(stream, MAX_RESPONSE_CHARS)
                return when {
                    code in 200..299 -> {
                        // Any 2xx counts as sent. A missing public_id or non-JSON body gives an
                        // empty id, and the callers then drop the payload without keeping a ticket
                        // id.
                        val publicId = runCatching { JSONObject(text).optString("public_id", "").trim() }.getOrDefault("")
                        TicketPostOutcome.Sent(publicId)
                    }
                    // 400 and 422 mean the payload itself is rejected, so retrying it would not
                    // help.
                    code == 400 || code == 422 -> TicketPostOutcome.PermanentDrop(code)
                    else -> TicketPostOutcome.RetryLater(REASON_OFFLINE, code)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Pending ticket POST failed: ${t.javaClass.simpleName}")
                return TicketPostOutcome.RetryLater(REASON_OFFLINE)
            } finally {
                runCatching { connection?.disconnect() }
            }
        }
        return TicketPostOutcome.RetryLater(REASON_OFFLINE)
    }

    /**
     * The local checks return PermanentReject, which makes both callers delete the item instead of
     * retrying.
     */
    private fun uploadSampleBinaryBlocking(binFile: File, item: PendingItem): SamplePostOutcome {
        val fileSize = runCatching { binFile.length() }.getOrDefault(0L)
        if (!binFile.isFile || !binFile.canRead() || fileSize <= 0L) {
            return SamplePostOutcome.PermanentReject(400, "Empty or missing file")
        }
        if (fileSize > MAX_SINGLE_FILE_BYTES) {
            return SamplePostOutcome.PermanentReject(413, "File exceeds 25 MB limit")
        }

        var currentUrl = UPLOAD_URL
        val appVer = sanitizeHeaderToken(item.appVersion, 32).ifEmpty { "0.0.59" }
        val ua = "CarbonOffice-Android/$appVer"
        repeat(MAX_REDIRECT_HOPS + 1) { hop ->
            var connection: HttpURLConnection? = null
            try {
                val url = validateDrarivanEndpoint(currentUrl)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = UPLOAD_READ_TIMEOUT_MS
                    useCaches = false
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/octet-stream")
                    setRequestProperty("User-Agent", ua)
                    setRequestProperty("Cache-Control", "no-cache")
                    // The sample's metadata travels in headers because the body is the raw binary.
                    // Each value is sanitized to header-safe ASCII again here, and the SHA-256
                    // header lets the server check the bytes.
                    setRequestProperty("X-Sample-Ext", item.ext.ifBlank { "bin" })
                    setRequestProperty("X-Sample-Format", item.formatBadge.ifBlank { "UNKNOWN" })
                    setRequestProperty("X-Ticket-Id", sanitizeHeaderToken(item.ticketId, 64))
                    setRequestProperty("X-App-Version", appVer)
                    setRequestProperty("X-Sample-Note", sanitizeHeaderNote(item.note))
                    setRequestProperty("X-Sample-Sha256", item.sha256)
                    // The long overload streams the file without buffering it in memory. The
                    // connection expects exactly fileSize bytes, so a body cut short by a
                    // shrinking file fails with an exception, which is caught as RetryLater.
                    setFixedLengthStreamingMode(fileSize)
                }

                FileInputStream(binFile).use { input ->
                    connection.outputStream.use { output ->
                        val buffer = ByteArray(STREAM_BUFFER_BYTES)
                        // Writes at most fileSize bytes even if the file grew after its length was
                        // read.
                        var remaining = fileSize
                        while (remaining > 0L) {
                            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            remaining -= read.toLong()
                        }
                        output.flush()
                    }
                }

                val code = connection.responseCode
                if (code == 307 || code == 308) {
                    if (hop < MAX_REDIRECT_HOPS) {
                        val location = connection.getHeaderField("Location")
                        if (!location.isNullOrBlank()) {
                            val nextUrl = URL(url, location.trim())
                            validateDrarivanEndpoint(nextUrl.toString())
                            currentUrl = nextUrl.toString()
                            return@repeat
                        }
                    }
                }
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = readStreamBounded(stream, MAX_RESPONSE_CHARS)
                return when (code) {
                    // A 200 or 201 whose JSON has ok set to false is not a success. It becomes
                    // StorageFull when code or error says storage full, and otherwise RetryLater.
                    // A body that is not JSON counts as uploaded.
                    200, 201 -> {
                        val json = runCatching { if (text.isNotBlank()) JSONObject(text) else null }.getOrNull()
                        if (json != null && !json.optBoolean("ok", true)) {
                            val errorCode = json.optString("code", "")
                            val error = json.optString("error", "")
                            if (errorCode.equals("STORAGE_FULL", ignoreCase = true) ||
                                error.equals("storage_full", ignoreCase = true)
                            ) {
                                SamplePostOutcome.StorageFull("STORAGE_FULL")
                            } else {
                                SamplePostOutcome.RetryLater(REASON_OFFLINE, error.ifBlank { "Upload rejected" })
                            }
                        } else {
                            // sample_id becomes "" when absent.
                            SamplePostOutcome.Uploaded(json?.optString("sample_id", "")?.trim().orEmpty())
                        }
                    }
                    507 -> SamplePostOutcome.StorageFull("HTTP 507 STORAGE_FULL")
                    // Other codes, for example 500, 429, or a redirect on the last hop, go to
                    // RetryLater with a short server message.
                    400, 413 -> SamplePostOutcome.PermanentReject(code, extractServerError(text, code))
                    else -> SamplePostOutcome.RetryLater(REASON_OFFLINE, extractServerError(text, code))
                }
            } catch (t: Throwable) {
                // Connection errors, timeouts and host-validation failures all become RetryLater;
                // the exception class name is the message.
                Log.w(TAG, "Bug sample upload failed: ${t.javaClass.simpleName}")
                return SamplePostOutcome.RetryLater(REASON_OFFLINE, t.javaClass.simpleName)
            } finally {
                runCatching { connection?.disconnect() }
            }
        }
        return SamplePostOutcome.RetryLater(REASON_OFFLINE, "Too many redirects")
    }

    private val NON_ALNUM_LOWER_REGEX = Regex("[^a-z0-9]")
    private val NON_FORMAT_CHAR_REGEX = Regex("[^A-Z0-9_-]")
    /**
     * Accepts 16 to 64 lowercase hex characters; ids generated here have 32. Used for both
     * file-name ids and metadata ids.
     */
    private val VALID_ID_REGEX = Regex("^[a-f0-9]{16,64}$")
    private val flushing = AtomicBoolean(false)
    /**
     * Guards every read and write of the queue files and inFlightIds. Methods whose names end in
     * Locked expect the caller to hold it already.
     */
    private val queueLock = Any()
    /**
     * A plain HashSet, not thread-safe, so every access above happens inside
     * synchronized(queueLock).
     */
    private val inFlightIds = HashSet<String>()

    /**
     * In-memory form of one .meta.json file. sizeBytes is the staged byte count, and lastReason
     * holds one of the REASON constants.
     */
    internal data class PendingItem(
        val id: String,
        val ticketId: String,
        val pendingTicketJson: String,
        val ext: String,
        val formatBadge: String,
        val appVersion: String,
        val note: String,
        val sha256: String,
        val sizeBytes: Long,
        val createdAtMs: Long,
        val lastReason: String
    )

    /**
     * ok, usedBytes, limitBytes and fileCount are parsed but not consulted by the upload paths;
     * decisions use acceptingUploads, availableBytes and maxFileBytes.
     */
    private data class QuotaInfo(
        val ok: Boolean,
        val usedBytes: Long,
        val limitBytes: Long,
        val availableBytes: Long,
        val maxFileBytes: Long,
        val fileCount: Int,
        val acceptingUploads: Boolean
    )

    /**
     * Sent may carry an empty id. RetryLater's httpCode is 0 when the failure was an exception.
     */
    private sealed class TicketPostOutcome {
        data class Sent(val ticketId: String) : TicketPostOutcome()
        data class RetryLater(val reason: String, val httpCode: Int = 0) : TicketPostOutcome()
        data class PermanentDrop(val httpCode: Int) : TicketPostOutcome()
    }

    /**
     * The upload paths map each variant to one queue action: delete on Uploaded or
     * PermanentReject, keep with a reason on StorageFull or RetryLater.
     */
    private sealed class SamplePostOutcome {
        data class Uploaded(val sampleId: String) : SamplePostOutcome()
        data class StorageFull(val message: String) : SamplePostOutcome()
        data class RetryLater(val reason: String, val message: String) : SamplePostOutcome()
        data class PermanentReject(val httpCode: Int, val message: String) : SamplePostOutcome()
    }

    // ------------------------------------------------------------------
    // Helpers de almacenamiento (.bin + .meta.json)
    // ------------------------------------------------------------------

    private fun getQueueDir(context: Context): File = File(context.filesDir, QUEUE_DIR_NAME)

    private fun metaFileFor(queueDir: File, id: String): File =
        File(queueDir, id + META_SUFFIX)

    private fun binFileFor(queueDir: File, id: String): File =
        File(queueDir, id + BIN_SUFFIX)

    /**
     * Reads the metadata from disk, not from a caller's copy, so fields written elsewhere are
     * kept. A missing metadata file makes this a no-op, and an unchanged reason avoids a write.
     */
    private fun updateItemReason(queueDir: File, id: String, reason: String) {
        synchronized(queueLock) {
            val current = readMetaLocked(metaFileFor(queueDir, id)) ?: return
            if (current.lastReason != reason) {
                writeMetaAtomicLocked(queueDir, current.copy(lastReason = reason))
            }
        }
    }

    /**
     * With onlyIfNotStorageFull set, STORAGE_FULL items keep their mark; unreadable entries are
     * skipped.
     */
    private fun markItemsReason(queueDir: File, ids: List<String>, reason: String, onlyIfNotStorageFull: Boolean) {
        synchronized(queueLock) {
            for (id in ids) {
                val current = readMetaLocked(metaFileFor(queueDir, id)) ?: continue
                if (onlyIfNotStorageFull && current.lastReason == REASON_STORAGE_FULL) continue
                if (current.lastReason == reason) continue
                writeMetaAtomicLocked(queueDir, current.copy(lastReason = reason))
            }
        }
    }

    /**
     * The .bin is deleted first. If deleting the metadata then fails, loadAllItemsLocked later
     * drops that metadata because its .bin is gone.
     */
    private fun deleteItemLocked(queueDir: File, id: String) {
        runCatching { binFileFor(queueDir, id).delete() }
        runCatching { metaFileFor(queueDir, id).delete() }
    }

    /**
     * Unreadable metadata and metadata without a .bin are deleted while loading. listFiles order
     * is unspecified, so callers that need first-in, first-out order sort afterwards.
     */
    private fun loadAllItemsLocked(queueDir: File): List<PendingItem> {
        val metaFiles = queueDir.listFiles { f -> f.isFile && f.name.endsWith(META_SUFFIX) } ?: return emptyList()
        val items = ArrayList<PendingItem>(metaFiles.size)
        for (meta in metaFiles) {
            val item = readMetaLocked(meta)
            if (item == null) {
                runCatching { meta.delete() }
                continue
            }
            val bin = binFileFor(queueDir, item.id)
            if (!bin.isFile) {
                runCatching { meta.delete() }
                continue
            }
            items.add(item)
        }
        return items
    }

    /**
     * Pass one removes old temp files and invalid metadata while collecting valid ids. Pass two
     * removes any .bin without a valid id. Files of claimed ids survive both passes.
     */
    private fun pruneOrphansLocked(queueDir: File) {
        val now = System.currentTimeMillis()
        val children = queueDir.listFiles() ?: return
        val validIds = HashSet<String>()
        children.forEach { child ->
            if (!child.isFile) return@forEach
            val name = child.name
            when {
                // ".meta.json.tmp" ends in ".tmp", so it is handled here before the META_SUFFIX
                // branch can see it.
                name.endsWith(".tmp") -> {
                    if (now - child.lastModified() > ORPHAN_TMP_AGE_MS) {
                        runCatching { child.delete() }
                    }
                }
                name.endsWith(META_SUFFIX) -> {
                    val id = name.removeSuffix(META_SUFFIX)
                    // Metadata counts as valid only if its file name is a proper id and the
                    // matching .bin exists.
                    if (VALID_ID_REGEX.matches(id) && binFileFor(queueDir, id).isFile) {
                        validIds.add(id)
                    } else if (id !in inFlightIds) {
                        runCatching { child.delete() }
                    }
                }
            }
        }
        // Sin meta válido asociado => bin huérfano.
        children.forEach { child ->
            if (!child.isFile) return@forEach
            if (!child.name.endsWith(BIN_SUFFIX)) return@forEach
            val id = child.name.removeSuffix(BIN_SUFFIX)
            if (id !in validIds && id !in inFlightIds) {
                runCatching { child.delete() }
            }
        }
    }

    /**
     * Reads at most 64 KiB. It returns null for blank text, a bad id, a hash that is not 64
     * characters long, or any parse error, and loadAllItemsLocked then deletes that file.
     */
    private fun readMetaLocked(metaFile: File): PendingItem? {
        if (!metaFile.isFile) return null
        return try {
            val text = metaFile.inputStream().use { readStreamBounded(it, 64 * 1024) }
            if (text.isBlank()) return null
            val json = JSONObject(text)
            val id = json.optString("id", "").trim()
            if (!VALID_ID_REGEX.matches(id)) return null
            val sha = json.optString("sha256", "").trim().lowercase(Locale.ROOT)
            if (sha.length != 64) return null
            PendingItem(
                id = id,
                ticketId = json.optString("ticketId", "").trim(),
                pendingTicketJson = json.optString("pendingTicketJson", ""),
                ext = json.optString("ext", "bin").trim().ifEmpty { "bin" },
                formatBadge = json.optString("formatBadge", "UNKNOWN").trim().ifEmpty { "UNKNOWN" },
                appVersion = json.optString("appVersion", "0.0.59").trim().ifEmpty { "0.0.59" },
                note = json.optString("note", ""),
                sha256 = sha,
                sizeBytes = json.optLong("sizeBytes", 0L).coerceAtLeast(0L),
                createdAtMs = json.optLong("createdAtMs", metaFile.lastModified()),
                lastReason = json.optString("lastReason", REASON_PENDING).trim().ifEmpty { REASON_PENDING }
            )
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Writes the whole JSON to a temp file, asks for a disk sync, then moves it over the real
     * file, so readers see either the old or the new metadata in full.
     */
    private fun writeMetaAtomicLocked(queueDir: File, item: PendingItem): Boolean {
        val tmpFile = File(queueDir, item.id + META_SUFFIX + ".tmp")
        val destFile = metaFileFor(queueDir, item.id)
        return try {
            val json = JSONObject().apply {
                put("id", item.id)
                put("ticketId", item.ticketId)
                put("pendingTicketJson", item.pendingTicketJson)
                put("ext", item.ext)
                put("formatBadge", item.formatBadge)
                put("appVersion", item.appVersion)
                put("note", item.note)
                put("sha256", item.sha256)
                put("sizeBytes", item.sizeBytes)
                put("createdAtMs", item.createdAtMs)
                put("lastReason", item.lastReason)
            }
            val data = json.toString().toByteArray(StandardCharsets.UTF_8)
            tmpFile.outputStream().use { out ->
                out.write(data)
                out.flush()
                // The sync is best effort; if it fails, the write still counts as done.
                runCatching { out.fd.sync() }
            }
            // The return value of the move is the method's result, so a failed rename or copy is
            // reported as false.
            moveFileReplacing(tmpFile, destFile)
        } catch (t: Throwable) {
            runCatching { tmpFile.delete() }
            Log.w(TAG, "Unable to write pending metadata: ${t.javaClass.simpleName}")
            false
        }
    }

    /**
     * Deletes the destination first, then tries a rename. If that fails it copies and deletes the
     * source; after a failed copy, the partial destination is removed and false is returned.
     */
    private fun moveFileReplacing(src: File, dst: File): Boolean {
        if (dst.exists()) runCatching { dst.delete() }
        if (src.renameTo(dst)) return true
        return runCatching {
            src.inputStream().use { input ->
                dst.outputStream().use { output ->
                    val buffer = ByteArray(STREAM_BUFFER_BYTES)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            }
            runCatching { src.delete() }
            true
        }.getOrDefault(false).also { ok ->
            if (!ok) runCatching { dst.delete() }
        }
    }

    private fun validateDrarivanEndpoint(rawUrl: String): URL {
        val url = URL(rawUrl)
        val host = url.host?.lowercase(Locale.ROOT).orEmpty()
        // The protocol is compared ignoring case and the host after lowercasing. The exception is
        // thrown, not returned, so each caller's catch block turns it into its failure outcome.
        if (!"https".equals(url.protocol, ignoreCase = true) || ALLOWED_HOST != host) {
            throw IOException("Disallowed bug sample host: $host")
        }
        return url
    }

    /**
     * Decodes as UTF-8 and keeps at most maxChars characters. For example, a 20000-character body
     * with maxChars 16384 yields its first 16384 characters. A null stream or any read error gives
     * "", and the stream is closed by use.
     */
    private fun readStreamBounded(stream: InputStream?, maxChars: Int): String {
        if (stream == null) return ""
        return try {
            BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
                val buffer = StringBuilder()
                val temp = CharArray(1024)
                var total = 0
                while (total < maxChars) {
                    val read = reader.read(temp)
                    if (read <= 0) break
                    val chunk = minOf(read, maxChars - total)
                    buffer.append(temp, 0, chunk)
                    total += chunk
                }
                buffer.toString()
            }
        } catch (t: Throwable) {
            ""
        }
    }

    /**
     * Prefers "message" over "error", then sanitizes and truncates it with the reporter's helpers.
     * A blank, non-JSON or field-less body gives "HTTP <code>", for example "HTTP 502".
     */
    private fun extractServerError(body: String, code: Int): String = try {
        if (body.isBlank()) "HTTP $code"
        else {
            val json = JSONObject(body)
            val message = json.optString("message", "").trim()
            val error = json.optString("error", "").trim()
            val base = when {
                message.isNotEmpty() -> message
                error.isNotEmpty() -> error
                else -> null
            }
            if (base != null) {
                DrarivanBugReporter.truncateToLimits(DrarivanBugReporter.sanitizeText(base), 200, 240)
            } else {
                "HTTP $code"
            }
        }
    } catch (t: Throwable) {
        "HTTP $code"
    }

    /**
     * Examples: "Report.DOCX" gives "docx". "x.tmp" with badge "PDF" gives "pdf", since a tmp
     * extension is not trusted. No extension with badge "UNKNOWN" gives "unknown", and "bin" is
     * left only when both sources are empty.
     */
    private fun sanitizeExtension(sourceFile: File, formatBadge: String): String {
        val rawExt = sourceFile.extension.lowercase(Locale.ROOT)
        val cleaned = rawExt.replace(NON_ALNUM_LOWER_REGEX, "").take(8)
        if (cleaned.isNotEmpty() && cleaned != "tmp") return cleaned
        val fromFormat = formatBadge.lowercase(Locale.ROOT).replace(NON_ALNUM_LOWER_REGEX, "").take(8)
        if (fromFormat.isNotEmpty()) return fromFormat
        return cleaned.ifEmpty { "bin" }
    }

    private fun sanitizeFormat(formatBadge: String): String {
        // Uppercases, keeps A-Z, 0-9, '_' and '-', and caps at 16 characters; for example "pdf/a
        // 1" gives "PDFA1", and an empty result becomes "UNKNOWN".
        val raw = formatBadge.uppercase(Locale.ROOT).replace(NON_FORMAT_CHAR_REGEX, "").take(16)
        return raw.ifEmpty { "UNKNOWN" }
    }

    /**
     * Drops characters instead of replacing them, including inner spaces. For example " v1.2 beta
     * " gives "v1.2beta". maxLen counts only kept characters.
     */
    private fun sanitizeHeaderToken(raw: String, maxLen: Int): String {
        if (raw.isBlank()) return ""
        val out = StringBuilder(raw.length.coerceAtMost(maxLen))
        val trimmed = raw.trim()
        var index = 0
        while (index < trimmed.length && out.length < maxLen) {
            val ch = trimmed[index]
            if (ch.code in 33..126) out.append(ch)
            index += 1
        }
        return out.toString()
    }

    /**
     * Maps each character to header-safe ASCII and turns runs of whitespace into one space,
     * dropping leading ones. For example "Falla\n\n en  página" gives "Falla en pagina". The
     * result has at most 200 characters.
     */
    private fun sanitizeHeaderNote(raw: String): String {
        if (raw.isBlank()) return ""
        val cleaned = DrarivanBugReporter.sanitizeText(raw)
        val out = StringBuilder(cleaned.length.coerceAtMost(200))
        var lastWasSpace = false
        var index = 0
        while (index < cleaned.length && out.length < 200) {
            val ch = cleaned[index]
            val mapped = mapToAsciiHeaderChar(ch)
            when {
                mapped == ' ' -> {
                    if (!lastWasSpace && out.isNotEmpty()) {
                        out.append(' ')
                        lastWasSpace = true
                    }
                }
                mapped == '\u0000' -> {}
                else -> {
                    out.append(mapped)
                    lastWasSpace = false
                }
            }
            index += 1
        }
        return out.toString().trim().take(200)
    }

    /**
     * Folds common accented Latin letters and dashes to ASCII, turns tabs and line breaks into
     * spaces, and returns NUL as a "drop" marker for anything outside printable ASCII.
     */
    private fun mapToAsciiHeaderChar(ch: Char): Char = when (ch) {
        '\r', '\n', '\t' -> ' '
        '–', '—' -> '-'
        '·' -> '-'
        'Á', 'À', 'Â', 'Ã', 'Ä' -> 'A'
        'á', 'à', 'â', 'ã', 'ä' -> 'a'
        'É', 'È', 'Ê', 'Ë' -> 'E'
        'é', 'è', 'ê', 'ë' -> 'e'
        'Í', 'Ì', 'Î', 'Ï' -> 'I'
        'í', 'ì', 'î', 'ï' -> 'i'
        'Ó', 'Ò', 'Ô', 'Õ', 'Ö' -> 'O'
        'ó', 'ò', 'ô', 'õ', 'ö' -> 'o'
        'Ú', 'Ù', 'Û', 'Ü' -> 'U'
        'ú', 'ù', 'û', 'ü' -> 'u'
        'Ñ' -> 'N'
        'ñ' -> 'n'
        'Ç' -> 'C'
        'ç' -> 'c'
        '¿' -> '?'
        '¡' -> '!'
        else -> if (ch.code in 32..126) ch else '\u0000'
    }

    private fun bytesToHexLower(bytes: ByteArray): String {
        val chars = CharArray(bytes.size * 2)
        val hexDigits = "0123456789abcdef"
        for (i in bytes.indices) {
            // Masking with 0xFF undoes sign extension, so byte -1 becomes "ff" and byte 10 becomes
            // "0a".
            val value = bytes[i].toInt() and 0xFF
            chars[i * 2] = hexDigits[value ushr 4]
            chars[i * 2 + 1] = hexDigits[value and 0x0F]
        }
        return String(chars)
    }

    /**
     * Picks the Spanish text when the reporter's locale check says Spanish, and English otherwise.
     */
    private fun localized(es: String, en: String): String =
        if (DrarivanBugReporter.isSpanishLocale()) es else en
}
