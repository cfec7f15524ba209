/*
 * Downloads a URL over HttpURLConnection on the IO dispatcher and writes the body to the place
 * chosen by DownloadLocation, returning a Uri and the name actually used. App files and cache go
 * through writeToDirectory. Public downloads use MediaStore on Q and later, or a direct file write
 * before Q. The file-based paths share resolveUniqueFile, which numbers clashing names and rejects
 * results outside the directory.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.obvatro.common.mimeTypeFromFileName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

// NOTE:
// Downloader 는 URL의 파일을 내려받아 앱 내부 저장소, 캐시 또는 공용 다운로드 폴더에 저장한다.
// mimeTypeFromFileName 로 MediaStore에 기록할 MIME을 결정한다.
class Downloader(private val context: Context) {

companion object {
const val BUFFER_SIZE = 8192
const val CONNECT_TIMEOUT_MS = 30_000
const val READ_TIMEOUT_MS = 60_000
const val DOWNLOAD_DIR_NAME = "Download"
}

/**
 * 지정한 경로로 파일을 다운로드한다.
 *
 * @param url 다운로드 URL
 * @param fileName 저장할 파일명
 * @param location 저장 위치 (Files/Cache/PublicDownloads)
 * @return 다운로드된 파일의 [Uri]와 실제 사용된 파일명
 * @throws IOException 다운로드 또는 저장 실패 시
 */
suspend fun download(
url: String,
fileName: String,
location: DownloadLocation = DownloadLocation.PublicDownloadsLocation
): Pair<Uri, String> = withContext(Dispatchers.IO) {
// Reading responseCode below sends the request and waits for headers, so both timeouts must be set
// before that read.
val connection = (URL(url).openConnection() as HttpURLConnection).apply {
connectTimeout = CONNECT_TIMEOUT_MS
readTimeout = READ_TIMEOUT_MS
}
// Any status other than exactly 200 fails, including other 2xx codes such as 204 or 206.
if (connection.responseCode != HttpURLConnection.HTTP_OK) {
val responseCode = connection.responseCode
connection.errorStream?.close()
connection.disconnect()
throw IOException("HTTP $responseCode")
}
connection.inputStream.use { inputStream ->
when (location) {
DownloadLocation.FilesLocation -> writeToDirectory(
directory = File(context.filesDir, DOWNLOAD_DIR_NAME),
fileName,
inputStream
)
DownloadLocation.CacheLocation -> writeToDirectory(
directory = File(context.cacheDir, DOWNLOAD_DIR_NAME),
fileName,
inputStream
)
DownloadLocation.PublicDownloadsLocation -> {
// MediaStore.Downloads and RELATIVE_PATH exist only from API 29 (Q), so older devices write
// straight into the public Downloads directory.
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
writeToMediaStore(fileName, inputStream)
} else {
writeToPublicDownloads(fileName, inputStream)
}
}
}
}
}

@Throws(IOException::class)
private fun writeToDirectory(
directory: File,
fileName: String,
inputStream: InputStream
): Pair<Uri, String> {
if (!directory.exists() && !directory.mkdirs()) {
throw IOException("Failed to create directory: ${directory.absolutePath}")
}
val (file, resolvedFileName) = resolveUniqueFile(directory, fileName)
return try {
FileOutputStream(file).use { output -> inputStream.copyTo(output, bufferSize = BUFFER_SIZE) }
val uri = FileProvider.getUriForFile(
context,
"com.obvatro.heromts",
file
)
Pair(uri, resolvedFileName)
} catch (exception: Exception) {
if (file.exists()) {
file.delete()
}
throw exception
}
}

@Throws(IOException::class)
private fun writeToMediaStore(
fileName: String,
inputStream: InputStream
): Pair<Uri, String> {
val contentValues = ContentValues().apply {
put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
put(MediaStore.MediaColumns.MIME_TYPE, fileName.mimeTypeFromFileName())
put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
// IS_PENDING 1 keeps the entry hidden from other apps while bytes are copied; it is cleared only
// after the copy succeeds.
put(MediaStore.MediaColumns.IS_PENDING, 1)
}

val resolver = context.contentResolver
val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
val uri = resolver.insert(collection, contentValues)
?: throw IOException("Failed to create new MediaStore record.")

return try {
val outputStream = resolver.openOutputStream(uri)
?: throw IOException("Failed to open output stream.")
outputStream.use { output -> inputStream.copyTo(output, bufferSize = BUFFER_SIZE) }

contentValues.clear()
contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
resolver.update(uri, contentValues, null, null)

// MediaStore may rename the entry when the name is taken, so the stored DISPLAY_NAME is read back;
// a missing cursor or row falls back to the requested name.
val actualFileName = resolver.query(
uri,
arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
null,
null,
null
)?.use { cursor ->
if (cursor.moveToFirst()) cursor.getString(0) else fileName
} ?: fileName
Pair(uri, actualFileName)
} catch (e: Exception) {
// The row is removed on any failure after insert, including a failed update or query, which
// discards the incomplete entry.
resolver.delete(uri, null, null)
throw e
}
}

@Throws(IOException::class)
private fun writeToPublicDownloads(
fileName: String,
inputStream: InputStream
): Pair<Uri, String> {
@Suppress("DEPRECATION")
val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
throw IOException("Failed to create directory: ${downloadsDir.absolutePath}")
}
val (file, resolvedFileName) = resolveUniqueFile(downloadsDir, fileName)
return try {
FileOutputStream(file).use { output -> inputStream.copyTo(output, bufferSize = BUFFER_SIZE) }
val uri = FileProvider.getUriForFile(
context,
"com.obvatro.heromts",
file
)
Pair(uri, resolvedFileName)
} catch (e: Exception) {
if (file.exists()) file.delete()
throw e
}
}

/**
 * 파일명이 중복되면 숫자를 붙여 고유한 이름을 생성한다.
 * 예: hs.ttf -> hs(1).ttf, hs(2).ttf, ...
 */
private fun resolveUniqueFile(directory: File, fileName: String): Pair<File, String> {
// For a.tar.gz the base is a.tar and the extension .gz, so a clash gives a.tar(1).gz; a name
// without a dot gets no extension, as readme(1).
val nameWithoutExtension = fileName.substringBeforeLast(".")
val extension = if (fileName.contains(".")) ".${fileName.substringAfterLast(".")}" else ""

var finalFileName = fileName
var finalFile = File(directory, finalFileName)
var counter = 1

while (finalFile.exists()) {
finalFileName = "$nameWithoutExtension($counter)$extension"
finalFile = File(directory, finalFileName)
counter++
}

// The check runs on the final name, so a fileName with path segments such as ../x fails here
// before any file is created.
requireInsideDirectory(directory, finalFile)
return Pair(finalFile, finalFileName)
}

@Throws(IOException::class)
private fun requireInsideDirectory(directory: File, file: File) {
// The trailing separator stops a sibling such as Download2 from passing as inside Download, and
// canonical paths resolve .. and symlinks before comparing.
val basePath = directory.canonicalFile.path + File.separator
if (!file.canonicalFile.path.startsWith(basePath)) {
throw IOException("Invalid file name: ${file.name}")
}
}
}
