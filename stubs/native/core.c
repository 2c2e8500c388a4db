/*
 * Stand-in for libcarbonoffice_core (the app's native core): only the two scan functions of
 * RustDocumentBridge, walking the folder tree for real. Every other native function of the bridge
 * is left out, so its Kotlin fallback answers.
 *
 * nativeScanDocuments:         one absolute path per line.
 * nativeScanDocumentsWithMeta: "mtime_seconds\tsize\tpath" per line.
 * Files and folders whose name starts with '.' are skipped; symlinks are not followed.
 */
#include <jni.h>
#include <dirent.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdio.h>
#include <sys/stat.h>

/* The extensions CarbonFormat.fromFileName knows (documents and images). */
static const char *EXTENSIONS[] = {
    "pdf", "docx", "docm", "dotx", "dotm", "doc", "dot", "wps", "pages", "odt", "ott", "epub",
    "fb2", "rtf", "xlsx", "xlsm", "xltx", "xltm", "xlsb", "et", "xls", "xlt", "numbers", "ods",
    "ots", "csv", "tsv", "pptx", "pptm", "ppsx", "ppsm", "potx", "potm", "ppt", "pps", "pot",
    "key", "dps", "odp", "otp", "txt", "html", "htm", "xhtml", "mht", "mhtml", "eml", "xml",
    "json", "log", "md", "markdown", "jpg", "jpeg", "png", "webp", "bmp", NULL
};

typedef struct {
    char *data;
    size_t len;
    size_t cap;
} Buffer;

static int append(Buffer *b, const char *text) {
    size_t n = strlen(text);
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 4096;
        while (b->len + n + 1 > cap) cap *= 2;
        char *grown = realloc(b->data, cap);
        if (!grown) return 0;
        b->data = grown;
        b->cap = cap;
    }
    memcpy(b->data + b->len, text, n + 1);
    b->len += n;
    return 1;
}

static int known_extension(const char *name) {
    const char *dot = strrchr(name, '.');
    if (!dot || dot[1] == '\0') return 0;
    for (int i = 0; EXTENSIONS[i]; i++) {
        if (strcasecmp(dot + 1, EXTENSIONS[i]) == 0) return 1;
    }
    return 0;
}

static void walk(const char *dir, int depth, int withMeta, Buffer *out) {
    if (depth < 0) return;
    DIR *d = opendir(dir);
    if (!d) return;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.') continue;
        size_t len = strlen(dir) + strlen(e->d_name) + 2;
        char *path = malloc(len);
        if (!path) break;
        snprintf(path, len, "%s/%s", dir, e->d_name);
        struct stat st;
        if (lstat(path, &st) == 0) {
            if (S_ISDIR(st.st_mode)) {
                walk(path, depth - 1, withMeta, out);
            } else if (S_ISREG(st.st_mode) && known_extension(e->d_name)) {
                char meta[64];
                if (withMeta) {
                    snprintf(meta, sizeof meta, "%lld\t%lld\t", (long long) st.st_mtime, (long long) st.st_size);
                    append(out, meta);
                }
                append(out, path);
                append(out, "\n");
            }
        }
        free(path);
    }
    closedir(d);
}

static jstring scan(JNIEnv *env, jstring rootPath, jint maxDepth, int withMeta) {
    if (rootPath == NULL) return (*env)->NewStringUTF(env, "");
    const char *root = (*env)->GetStringUTFChars(env, rootPath, NULL);
    if (root == NULL) return NULL;
    Buffer out = {0};
    append(&out, "");
    walk(root, maxDepth, withMeta, &out);
    (*env)->ReleaseStringUTFChars(env, rootPath, root);
    jstring result = (*env)->NewStringUTF(env, out.data ? out.data : "");
    free(out.data);
    return result;
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_core_RustDocumentBridge_nativeScanDocuments(
    JNIEnv *env, jclass cls, jstring rootPath, jint maxDepth) {
    (void) cls;
    return scan(env, rootPath, maxDepth, 0);
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_core_RustDocumentBridge_nativeScanDocumentsWithMeta(
    JNIEnv *env, jclass cls, jstring rootPath, jint maxDepth) {
    (void) cls;
    return scan(env, rootPath, maxDepth, 1);
}
