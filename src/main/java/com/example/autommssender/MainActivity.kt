/*
 * Builds a queue of message recipients from a comma-separated list file and sends them one at a
 * time, with a confirmation dialog each time, through the device's messaging app. The list comes
 * from a typed URL, from a file chosen in a server folder listing, or from a local file picked
 * through the system picker. processInputStreamOnBackground parses the list into defineMap and
 * recipientList. processNextRecipient walks the list using currentIndex, and executeTransfer
 * downloads the message text and images before handing off to ExecuteTransferSendMms. Network and
 * parsing work runs on Dispatchers.IO, and every view update switches back to Dispatchers.Main.
 */
package com.example.autommssender

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Telephony
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var btnShowHelp: Button
    private lateinit var etDataUrl: EditText
    private lateinit var btnShowList: Button
    private lateinit var btnLoadFromUrl: Button
    /**
     * These two views are not private, unlike the other views, so code outside this class can read
     * and change them.
     */
    lateinit var tvStatus: TextView
    lateinit var btnProcessNext: Button
    private lateinit var btnSelectFile: Button
    private lateinit var btnExitApp: Button

    // 설정값 저장 객체
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Keys are stored with their braces, for example "{URL}", so a line is expanded by literal
     * text replacement. Because mutableMapOf keeps insertion order, definitions are applied in the
     * order they appear in the file.
     */
    private val defineMap = mutableMapOf<String, String>()
    /**
     * Holds one entry per phone number, not one per line, so a line with two numbers adds two
     * entries.
     */
    private val recipientList = mutableListOf<RecipientData>()
    /**
     * Points at the next entry to show. processNextRecipient increments it before any dialog
     * appears, so it also serves as the 1-based counter in the status texts.
     */
    private var currentIndex = 0

    // 핸드폰 내부 로컬 파일 선택 요청기
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri?.let { loadLocalDataFromUri(it) }
                ?: Toast.makeText(this, "화일 선택이 취소되었습니다.", Toast.LENGTH_SHORT).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnShowHelp = findViewById(R.id.btnShowHelp)
        etDataUrl = findViewById(R.id.etDataUrl)
        btnShowList = findViewById(R.id.btnShowList)
        btnLoadFromUrl = findViewById(R.id.btnLoadFromUrl)
        tvStatus = findViewById(R.id.tvStatus)
        btnProcessNext = findViewById(R.id.btnProcessNext)
        btnSelectFile = findViewById(R.id.btnSelectFile)
        btnExitApp = findViewById(R.id.btnExitApp)

        // 앱의 영구 저장소 설정 값 가져오기
        sharedPreferences = getSharedPreferences("MyMS_Settings", Context.MODE_PRIVATE)

        // 저장된 URL이 없으면 기본 URL 사용
        val defaultUrl = "http://files.example:8000/list/HDD1/mc/99/test.txt"
        // Falls back to defaultUrl only when the key was never written. An empty string saved by
        // onPause is restored as empty.
        val savedUrl = sharedPreferences.getString("LAST_URL", defaultUrl)
        etDataUrl.setText(savedUrl)

        btnShowHelp.setOnClickListener { showHelpDialog() }

        btnShowList.setOnClickListener {
            val currentUrl = etDataUrl.text.toString().trim()
            if (currentUrl.isEmpty()) {
                Toast.makeText(this, "URL을 입력해 주세요.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Turns a file URL into its folder URL. For example, "a/b/test.txt" becomes "a/b/".
            // The check is a case-insensitive substring match, so a folder name containing ".txt"
            // is cut back as well.
            val dirUrl = if (currentUrl.contains(".txt", true) || currentUrl.contains(".csv", true)) {
                currentUrl.substringBeforeLast("/") + "/"
            } else { currentUrl }

            tvStatus.text = "서버에서 목록을 가져오는 중..."
            // The folder request blocks on HttpURLConnection, so it runs on Dispatchers.IO instead
            // of the main thread.
            CoroutineScope(Dispatchers.IO).launch { FetchDirectoryJob(this@MainActivity, dirUrl).execute() }
        }

        btnLoadFromUrl.setOnClickListener {
            val fileUrl = etDataUrl.text.toString().trim()
            if (fileUrl.isEmpty()) {
                Toast.makeText(this, "URL을 입력해 주세요.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            tvStatus.text = "서버에서 화일을 다운로드 중..."
            // Sending stays disabled until parsing has finished, and the parse step turns it back
            // on. A failed download leaves the queue as it was and turns it back on too.
            btnProcessNext.isEnabled = false
            CoroutineScope(Dispatchers.IO).launch { LoadNetworkFileJob(this@MainActivity, fileUrl).execute() }
        }

        // Restricts the system picker to text MIME types. The result goes to the
        // filePickerLauncher callback: a null URI (cancelled) shows a toast, and any other URI
        // goes to loadLocalDataFromUri.
        btnSelectFile.setOnClickListener { filePickerLauncher.launch("text/*") }
        btnProcessNext.setOnClickListener { processNextRecipient() }
        btnExitApp.setOnClickListener { showExitConfirmationDialog() }
    }

    private fun showHelpDialog() {
        val helpText = """
[ 1. 발송 리스트 (test.txt) 작성법 ]
# 이 줄은 주석이므로 앱이 무시합니다.
// 이렇게 슬래시 두 개를 써도 주석으로 처리됩니다.
# 공통으로 사용하는 서버 주소를 미리 정의합니다.
@DEFINE,URL_LOCAL,{http://192.168.1.224:8000/list/HDD1/mc/99}
@DEFINE,URL_GLOBAL,{http://files.example:8000/list/HDD1/mc/99}
@DEFINE,URL,{{URL_GLOBAL}}
@DEFINE,URL_MEMO,{{URL}/memo.txt}
@DEFINE,URL_BANK,{{URL}/BANK.jpg}
@DEFINE,URL_B401,{{URL}/B401.jpg}

# 헤더 정보 (앱이 자동으로 무시함)
동호수, 세대주, 전화번호, 텍스트, 이미지1, 이미지2

# 단일 발송 예시:
B동401,홍길동,010-1234-5678,{URL_MEMO},{URL_BANK},{URL_B401}

--------------------------------------------------
[ 2. 메시지 본문 (memo.txt) 작성법 ]
안녕하세요!!! [동호수]호 [세대주]님!
단지 대표 홍길동입니다.
이번 달 관리비 내역을 안내해 드립니다.
감사합니다.
홍길동 배상
        """.trimIndent()

        // The help text is longer than most screens, so the TextView is wrapped in a ScrollView
        // for the dialog.
        val scrollView = ScrollView(this)
        val textView = TextView(this).apply {
            text = helpText
            textSize = 14f
            setPadding(40, 40, 40, 40)
        }
        scrollView.addView(textView)

        AlertDialog.Builder(this)
            .setTitle("MyMS 데이터 입력 규칙")
            .setView(scrollView)
            .setPositiveButton("닫기") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Reads the folder's HTML index page and lists the files it links to that have a list or image
     * extension. Any failure, including connect or read timeouts of 5000 ms, ends in the catch
     * block with a toast and a status message.
     */
    suspend fun fetchFileListFromDirectory(dirUrl: String) {
        // A trailing slash is needed so that showFileSelectionDialog can resolve file names inside
        // this folder. Without it, URI.resolve would replace the last path segment.
        val targetUrl = if (dirUrl.endsWith("/")) dirUrl else "$dirUrl/"
        try {
            val url = URL(targetUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
            val htmlContent = StringBuilder()
            var line: String?
            reader.use { while (reader.readLine().also { line = it } != null) { htmlContent.append(line).append("\n") } }

            val htmlString = htmlContent.toString()
            // Captures the href value up to the first quote, '>' or whitespace, and only when it
            // ends in one of the listed extensions. For example, href='memo.TXT' matches because
            // the match ignores case.
            val regex = Regex("href\\s*=\\s*[\"']?([^\"'>\\s]+\\.(txt|csv|jpg|jpeg|png|gif))[\"'>\\s]?", RegexOption.IGNORE_CASE)
            val matches = regex.findAll(htmlString)

            // Keeps only the part after the last slash, so href="sub/memo.txt" becomes "memo.txt",
            // and the same name linked twice is listed once.
            val fileList = matches.map { it.groupValues[1].substringAfterLast("/") }
                .filter { it.isNotBlank() }.distinct().toList()

            // Toasts and view changes must run on the main thread, so the result is handed back
            // through withContext.
            withContext(Dispatchers.Main) {
                if (fileList.isEmpty()) {
                    Toast.makeText(this@MainActivity, "해당 폴더내 파일이 없습니다.", Toast.LENGTH_SHORT).show()
                    tvStatus.text = "화일 없음"
                } else {
                    tvStatus.text = "서버 화일 목록 (${fileList.size}개)"
                    showFileSelectionDialog(targetUrl, fileList.toTypedArray())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                Toast.makeText(this@MainActivity, "폴더 목록을 불러오지 못했습니다. 주소를 확인하세요.", Toast.LENGTH_SHORT).show()
                tvStatus.text = "서버 폴더 접속 실패"
            }
        }
    }

    fun showFileSelectionDialog(baseDir: String, files: Array<String>) {
        AlertDialog.Builder(this)
            .setTitle("서버 화일 선택")
            .setItems(files) { _, which ->
                val selectedFile = files[which]
                // With baseDir ending in "/", resolving "memo.txt" appends it to the folder. If
                // URI parsing throws, for example on a space in a name, the name is joined to
                // baseDir by plain concatenation.
                val fullUrl = try { URI(baseDir).resolve(selectedFile).toString() } catch (e: Exception) { baseDir + (if(baseDir.endsWith("/")) "" else "/") + selectedFile }
                // The extension check chooses the preview type: images are decoded for display,
                // and every other file is previewed as text.
                val isImage = fullUrl.lowercase().endsWith(".jpg") || fullUrl.lowercase().endsWith(".jpeg") || fullUrl.lowercase().endsWith(".png") || fullUrl.lowercase().endsWith(".gif")

                if (isImage) { previewImageFromNetwork(fullUrl, baseDir, files) } else { previewFileFromNetwork(fullUrl, baseDir, files) }
            }
            .setNegativeButton("닫기") { dialog, _ -> tvStatus.text = "화일 선택 취소"; dialog.dismiss() }
            .show()
    }

    private fun previewImageFromNetwork(fileUrl: String, baseDir: String, files: Array<String>) {
        tvStatus.text = "이미지를 불러오는 중..."
        // This call resolves to a different function that takes the activity first, not to this
        // method, because its argument list differs.
        CoroutineScope(Dispatchers.IO).launch { previewImageFromNetwork(this@MainActivity, fileUrl, baseDir, files) }
    }

    /**
     * Lets the user copy an image's URL to paste into a list file. "목록으로" reopens the same file
     * array without querying the server again.
     */
    fun showImagePreviewDialog(bitmap: Bitmap, fileUrl: String, baseDir: String, files: Array<String>) {
        val fileName = fileUrl.substringAfterLast("/")
        val scrollView = ScrollView(this)
        val imageView = ImageView(this).apply {
            setImageBitmap(bitmap)
            adjustViewBounds = true
            setPadding(32, 32, 32, 32)
        }
        scrollView.addView(imageView)
        AlertDialog.Builder(this)
            .setTitle("이미지 미리보기: $fileName")
            .setView(scrollView)
            .setPositiveButton("주소 복사") { _, _ ->
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Image URL", fileUrl)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "이미지 주소가 복사되었습니다.\ndata.txt에 붙여넣기 하세요.", Toast.LENGTH_LONG).show()
                tvStatus.text = "이미지 주소 복사 완료"
            }
            .setNegativeButton("목록으로") { _, _ -> showFileSelectionDialog(baseDir, files) }
            .setNeutralButton("닫기") { dialog, _ -> tvStatus.text = "화일 선택 취소"; dialog.dismiss() }
            .setCancelable(false).show()
    }

    private fun previewFileFromNetwork(fileUrl: String, baseDir: String, files: Array<String>) {
        tvStatus.text = "화일 내용을 미리 읽어오는 중..."
        CoroutineScope(Dispatchers.IO).launch { PreviewFileJob(fileUrl, this@MainActivity, baseDir, files).execute() }
    }

    fun showTextPreviewDialog(previewText: String, fileUrl: String, baseDir: String, files: Array<String>) {
        val fileName = fileUrl.substringAfterLast("/")
        AlertDialog.Builder(this)
            .setTitle("미리보기: $fileName")
            .setMessage(previewText)
            .setPositiveButton("이 화일 적용") { _, _ ->
                etDataUrl.setText(fileUrl); tvStatus.text = "선택된 화일을 불러오는 중..."
                CoroutineScope(Dispatchers.IO).launch { loadSelectedFileFromNetwork(this@MainActivity, fileUrl) }
            }
            .setNegativeButton("목록으로") { _, _ -> showFileSelectionDialog(baseDir, files) }
            .setNeutralButton("닫기") { dialog, _ -> tvStatus.text = "화일 선택 취소"; dialog.dismiss() }
            .setCancelable(false).show()
    }

    /**
     * Has no try block, so connection errors are thrown to the caller. Only failures while reading
     * and parsing the stream are handled, in processInputStreamOnBackground.
     */
    suspend fun loadDataFromNetworkUrl(fileUrl: String) {
        val url = URL(fileUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        val inputStream = connection.inputStream
        processInputStreamOnBackground(inputStream)
    }

    private fun loadLocalDataFromUri(uri: Uri) {
        try {
            val inputStream: InputStream? = contentResolver.openInputStream(uri)
            // A null stream from the resolver does nothing. Otherwise
            // processInputStreamOnBackground takes over the stream and closes it in its finally
            // block.
            inputStream?.let { CoroutineScope(Dispatchers.IO).launch { processInputStreamOnBackground(it) } }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "로컬 화일 열기 실패", Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun processInputStreamOnBackground(inputStream: InputStream) {
        try {
            // Loading a file replaces the whole queue and all definitions, and sending restarts
            // from the first entry. Sending is off until the new queue is complete.
            withContext(Dispatchers.Main) { btnProcessNext.isEnabled = false }
            // These are cleared on the IO thread. Sending is already disabled at this point, so
            // processNextRecipient cannot read the lists while they are refilled.
            recipientList.clear(); defineMap.clear(); currentIndex = 0
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                // Lines are trimmed first, so indented comments, definitions and headers are still
                // recognised.
                var currentLine = line?.trim() ?: continue
                if (currentLine.isEmpty()) continue

                // 기존의 #과 // 두 가지 주석을 모두 감지해서 통과시킴
                if (currentLine.startsWith("#") || currentLine.startsWith("//")) continue

                // 가변 변수값 치환(@DEFINE) 파서
                if (currentLine.startsWith("@DEFINE")) {
                    // The definition name is the text between the first comma and the first '{'.
                    // The value is the text between that '{' and the last '}' on the line.
                    val firstCommaIdx = currentLine.indexOf(',')
                    val startBraceIdx = currentLine.indexOf('{')
                    val endBraceIdx = currentLine.lastIndexOf('}')

                    if (firstCommaIdx != -1 && startBraceIdx != -1 && endBraceIdx != -1 && startBraceIdx > firstCommaIdx) {
                        // Example: "@DEFINE,URL,{{URL_GLOBAL}}" gives the text "URL,". Removing
                        // commas gives "URL", so the key becomes "{URL}" and the raw value becomes
                        // "{URL_GLOBAL}".
                        val key = "{" + currentLine.substring(firstCommaIdx + 1, startBraceIdx).replace(",", "").trim() + "}"
                        var value = currentLine.substring(startBraceIdx + 1, endBraceIdx).trim()
                        // Each value is expanded against earlier definitions only, when it is
                        // defined. A definition that refers to one written below it keeps the
                        // placeholder text.
                        for ((existingKey, existingValue) in defineMap) { value = value.replace(existingKey, existingValue) }
                        defineMap[key] = value
                    }
                    continue
                }

                // Skips a header line whose first column is the apartment column title.
                if (currentLine.startsWith("동호수")) continue

                // Expands definitions before splitting. A definition whose value contains a comma
                // therefore adds extra fields to the line.
                for ((key, value) in defineMap) { currentLine = currentLine.replace(key, value) }
                val parts = currentLine.split(",")

                // Lines with fewer than six fields are dropped without any message. Fields after
                // the sixth are ignored.
                if (parts.size >= 6) {
                    // The whole line was already split on commas, so several numbers in the third
                    // field are separated by ';'. For example, "010-1111-2222;010-3333-4444" loses
                    // its dashes and yields two numbers.
                    val apt = parts[0].trim(); val name = parts[1].trim(); val phoneRaw = parts[2].trim().replace("-", ""); val phoneNumbers = phoneRaw.split(Regex("[;,]")); val msgUrl = parts[3].trim()
                    val urls = mutableListOf<String>()
                    // Blank image fields are left out, so an entry can carry zero, one or two
                    // image URLs.
                    if (parts[4].isNotBlank()) urls.add(parts[4].trim()); if (parts[5].isNotBlank()) urls.add(parts[5].trim())
                    for (singlePhone in phoneNumbers) { val cleanPhone = singlePhone.trim(); if (cleanPhone.isNotEmpty()) { recipientList.add(RecipientData(apt, name, cleanPhone, msgUrl, urls)) } }
                }
            }
            reader.close()
            // The queue is now complete, so sending is turned back on and the counter starts at 0.
            withContext(Dispatchers.Main) { tvStatus.text = "총 ${recipientList.size}건의 발송 대기열을 생성했습니다. (0/${recipientList.size})\n버튼을 눌러 전송을 시작하세요."; btnProcessNext.isEnabled = true }
        } catch (e: Exception) {
            e.printStackTrace(); withContext(Dispatchers.Main) { Toast.makeText(this@MainActivity, "데이터 파싱 실패", Toast.LENGTH_SHORT).show(); tvStatus.text = "데이터 불러오기 실패" }
        } finally { inputStream.close() }
    }

    /**
     * Each press shows at most one recipient. Pressing again after the last entry only reports
     * completion, and the queue is not reset until a new file is loaded.
     */
    private fun processNextRecipient() {
        if (currentIndex >= recipientList.size) {
            Toast.makeText(this, "모든 대상 처리가 완료되었습니다.", Toast.LENGTH_SHORT).show()
            tvStatus.text = "작업 완료 (${recipientList.size}/${recipientList.size})"
            return
        }
        // Incrementing before the dialog means "건너뛰기" needs no code: the next press simply shows
        // the following entry.
        val target = recipientList[currentIndex]; currentIndex++
        if (target.phoneNumber.length < 10) {
            // Numbers shorter than 10 characters after dash removal, for example "0101234", are
            // skipped. The method then calls itself again, so several bad entries in a row are
            // passed over in one press.
            val skipMsg = "${target.aptInfo} (${target.name}): 번호 오류로 건너뜁니다. ($currentIndex/${recipientList.size})"
            Toast.makeText(this, skipMsg, Toast.LENGTH_SHORT).show(); tvStatus.text = skipMsg; return processNextRecipient()
        }
        val displayMessage = StringBuilder()
        displayMessage.append("[수신자 정보]\n"); displayMessage.append("- 동호수: ${target.aptInfo}\n"); displayMessage.append("- 세대주: ${target.name}\n"); displayMessage.append("- 연락처: ${target.phoneNumber}\n\n")
        displayMessage.append("[사이트 위치 및 화일 정보]\n"); displayMessage.append("1. 텍스트: ${target.messageUrl}\n")
        // Item numbers start at 2 because item 1 is the message text, so the first image is listed
        // as "2. 첨부이미지1".
        for (i in target.imageUrls.indices) { displayMessage.append("${i + 2}. 첨부이미지${i + 1}: ${target.imageUrls[i]}\n") }
        AlertDialog.Builder(this)
            .setTitle("전송 정보 확인 ($currentIndex/${recipientList.size})")
            .setMessage(displayMessage.toString())
            .setPositiveButton("진행") { _, _ -> tvStatus.text = "${target.aptInfo} ${target.name}님 데이터 처리 중... ($currentIndex/${recipientList.size})"; executeTransfer(target) }
            .setNegativeButton("건너뛰기") { _, _ -> tvStatus.text = "${target.aptInfo} ${target.name}님 전송을 건너뛰었습니다. ($currentIndex/${recipientList.size})" }
            .setCancelable(false).show()
    }

    private fun executeTransfer(target: RecipientData) {
        CoroutineScope(Dispatchers.IO).launch {
            // Only these three placeholders are replaced. [세대주] and [이름] both receive the name
            // field.
            val messageText = downloadTextFromUrl(target.messageUrl).replace("[동호수]", target.aptInfo).replace("[세대주]", target.name).replace("[이름]", target.name)
            // Both downloads block, so they stay on the IO thread. The send step runs on Main
            // because it starts an activity.
            val downloadedImageUris = downloadImagesToCache(target.imageUrls)
            withContext(Dispatchers.Main) { ExecuteTransferSendMms(this@MainActivity, target, messageText, downloadedImageUris).execute() }
        }
    }

    private fun downloadTextFromUrl(urlString: String): String {
        // A value that does not start with "http" is treated as the message text itself, so a list
        // line can hold the message inline.
        if (!urlString.startsWith("http")) return urlString
        return try {
            val url = URL(urlString); val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"; connection.connectTimeout = 5000; connection.readTimeout = 5000
            val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
            val stringBuilder = StringBuilder(); var line: String?
            while (reader.readLine().also { line = it } != null) { stringBuilder.append(line).append("\n") }
            reader.close(); stringBuilder.toString().trim()
        } catch (e: Exception) { e.printStackTrace(); "메세지 내용을 불러오지 못했습니다." }
    }

    /**
     * Failed downloads are skipped, so the returned list can be shorter than urls or empty. The
     * send step then goes ahead with whatever images succeeded.
     */
    private fun downloadImagesToCache(urls: List<String>): ArrayList<Uri> {
        val uriList = ArrayList<Uri>(); val imageDir = File(cacheDir, "images"); if (!imageDir.exists()) imageDir.mkdirs()
        for ((index, urlString) in urls.withIndex()) {
            try {
                // The timestamp plus the index keeps names unique within one call and across
                // calls. Every file gets a .jpg name whatever its real format.
                val url = URL(urlString); val file = File(imageDir, "temp_image_${System.currentTimeMillis()}_$index.jpg")
                url.openStream().use { inputStream -> FileOutputStream(file).use { outputStream -> inputStream.copyTo(outputStream) } }
                // getUriForFile only works when a FileProvider with this authority covers the
                // cache images folder. Otherwise it throws, which is caught here, and the image is
                // left out.
                val uri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.fileprovider", file); uriList.add(uri)
            } catch (e: Exception) { e.printStackTrace() }
        }
        return uriList
    }

    /**
     * Builds a share intent carrying the number, the text and the images. It does not send by
     * itself: the user finishes sending in the opened app.
     */
    fun sendMmsIntent(phone: String, message: String, imageUris: ArrayList<Uri>) {
        val sendIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            // The same number and text are placed under several extra keys, because messaging apps
            // read different keys for them.
            type = "image/*"; putExtra("address", phone); putExtra("phone", phone); putExtra(Intent.EXTRA_PHONE_NUMBER, phone)
            putExtra("sms_body", message); putExtra(Intent.EXTRA_TEXT, message); if (imageUris.isNotEmpty()) putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
            // Without this flag the receiving app could not open the FileProvider content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // When there is a default SMS app, the intent goes straight to it. When there is none,
            // the system chooses the handler.
            val defaultSms = Telephony.Sms.getDefaultSmsPackage(this@MainActivity); if (defaultSms != null) setPackage(defaultSms)
        }
        try { startActivity(sendIntent) } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "MMS 앱을 실행할 수 없습니다.", Toast.LENGTH_SHORT).show() }
    }

    private fun showExitConfirmationDialog() {
        AlertDialog.Builder(this).setTitle("앱 끝내기").setMessage("정말 앱을 끝내시겠습니까?")
            .setPositiveButton("확인") { _: DialogInterface, _: Int -> finishAffinity() }
            .setNegativeButton("취소") { dialog: DialogInterface, _: Int -> dialog.dismiss() }.setCancelable(true).show()
    }

    /**
     * Saving in onPause stores the URL each time the activity leaves the foreground, and onCreate
     * restores it on the next start.
     */
    override fun onPause() {
        super.onPause()
        // 마지막으로 입력한 URL 저장
        val currentUrl = etDataUrl.text.toString().trim()
        sharedPreferences.edit().putString("LAST_URL", currentUrl).apply()
    }
}
