/*
 * Stand-in for libcarbonoffice_engine (the app's native document engine): a plain stand-in, not
 * a rebuilt engine. It holds only the functions the viewers call to open, show, edit and save:
 *  - Word: a handle for any readable file (a ZIP container must be whole: a truncated .docx does
 *    not open); text-like files give their lines as paragraphs, 45 lines a page; pages render
 *    blank; word boxes follow a plain fixed-pitch layout of those lines, and the words that are
 *    web addresses are the page's links; search finds the lines that hold the query; a save
 *    writes the texts of the blocks it is given, a line each, and a page break as a form-feed
 *    line, which opens again as a page break block.
 *  - Workbooks: a CSV or TSV gives its cells as typed (one sheet), any other readable file an
 *    empty sheet; a set cell is stored as typed (a formula is kept, not computed); sheets can be
 *    added; search finds the cells that hold the query; sheets and print pages render blank, a
 *    print page every 50 rows; a save writes the first sheet's cells back as CSV.
 *  - Presentations: text-like input gives a slide per block of lines (blocks apart by blank
 *    lines; a line "Notas: ..." holds the speaker notes), any other readable file one empty
 *    slide; each line of a slide is an editable text item and an object (id: its line number
 *    from 1) in the box where the links of its words lie; a line that starts with "+ " enters
 *    with an animation, one click after another in the slide's order; slides render blank, with
 *    or without hidden objects; the web addresses in a slide's lines are its links; saved edits
 *    are written back in that format.
 *  - PDFs: page text, word boxes, links, form fields, filling fields, adding stamps,
 *    protecting with a password and removing it are handed on to EnginePdf (stubs/host), which
 *    does them with Apache PDFBox; merge, split, compress, search, outlines and signatures are
 *    left out, as their callers fall back to work of their own.
 * Every other engine function is left out: its Kotlin wrapper catches the missing symbol and
 * answers with its fallback.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_DOCS 64
#define LINES_PER_PAGE 45
#define PAGE_W 595.0
#define PAGE_H 842.0
#define MARGIN 72.0
#define LINE_PT 15.0
#define CHAR_PT 6.0

static char last_error[512] = "";

static void set_error(const char *fmt, const char *arg) {
    snprintf(last_error, sizeof last_error, fmt, arg);
}

/* ---- growable text buffer ---- */

typedef struct {
    char *data;
    size_t len, cap;
} Buf;

static void put_n(Buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 1024;
        while (b->len + n + 1 > cap) cap *= 2;
        char *grown = realloc(b->data, cap);
        if (!grown) return;
        b->data = grown;
        b->cap = cap;
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

static void put(Buf *b, const char *s) { put_n(b, s, strlen(s)); }

static void put_num(Buf *b, double v) {
    char tmp[64];
    snprintf(tmp, sizeof tmp, "%.6g", v);
    put(b, tmp);
}

static void put_json_string(Buf *b, const char *s, size_t n) {
    put(b, "\"");
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char) s[i];
        char tmp[8];
        if (c == '"' || c == '\\') {
            tmp[0] = '\\'; tmp[1] = (char) c; put_n(b, tmp, 2);
        } else if (c < 0x20) {
            snprintf(tmp, sizeof tmp, "\\u%04x", c);
            put(b, tmp);
        } else {
            put_n(b, (const char *) &s[i], 1);
        }
    }
    put(b, "\"");
}

/* Java strings are made from UTF-8 bytes by String(byte[], "UTF-8"), which tolerates bad input. */
static jstring jstr(JNIEnv *env, const char *s, size_t n) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) n, (const jbyte *) s);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, cls, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static jstring jbuf(JNIEnv *env, Buf *b) {
    jstring out = jstr(env, b->data ? b->data : "", b->len);
    free(b->data);
    return out;
}

/* UTF-8 bytes of a Java string, NUL-terminated; free() it. */
static char *cstr(JNIEnv *env, jstring s, size_t *len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *out = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) out);
    out[n] = '\0';
    if (len) *len = (size_t) n;
    return out;
}

/* The whole file at [path], NUL-terminated, its length in *len; NULL when it cannot be read. */
static char *read_file(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *text = malloc((size_t) size + 1);
    size_t n = fread(text, 1, (size_t) size, f);
    fclose(f);
    text[n] = '\0';
    *len = n;
    return text;
}

/* ---- documents ---- */

typedef struct {
    int used;
    char *path;
    char *format;
    char *text;     /* whole file, lines cut in place */
    char **lines;
    size_t line_count;
} Doc;

static Doc docs[MAX_DOCS];

static Doc *doc_for(jlong handle) {
    if (handle < 1 || handle > MAX_DOCS || !docs[handle - 1].used) return NULL;
    return &docs[handle - 1];
}

static void free_doc(Doc *d) {
    free(d->path);
    free(d->format);
    free(d->text);
    free(d->lines);
    memset(d, 0, sizeof *d);
}

static int page_count(const Doc *d) {
    int pages = (int) ((d->line_count + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
    return pages < 1 ? 1 : pages;
}

/* A ZIP is whole when its end-of-central-directory record is in its last 64 KiB + 22 bytes. */
static int zip_is_whole(const char *data, size_t n) {
    size_t floor = n > 65557 ? n - 65557 : 0;
    for (size_t i = n >= 22 ? n - 22 + 1 : 0; i-- > floor;) {
        if (data[i] == 'P' && data[i + 1] == 'K' && data[i + 2] == 5 && data[i + 3] == 6) return 1;
    }
    return 0;
}

static int is_text_like(const char *data, size_t n) {
    size_t probe = n < 8192 ? n : 8192;
    return memchr(data, '\0', probe) == NULL;
}

JNIEXPORT jlong JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeDocxOpen(JNIEnv *env, jclass cls, jstring jpath) {
    (void) cls;
    char *path = cstr(env, jpath, NULL);
    size_t n;
    char *text = read_file(path, &n);
    if (!text) {
        set_error("cannot read %s", path);
        free(path);
        return 0;
    }
    if (n >= 4 && text[0] == 'P' && text[1] == 'K' && text[2] == 3 && text[3] == 4 && !zip_is_whole(text, n)) {
        set_error("damaged ZIP container: %s", path);
        free(text);
        free(path);
        return 0;
    }
    int slot = -1;
    for (int i = 0; i < MAX_DOCS; i++) if (!docs[i].used) { slot = i; break; }
    if (slot < 0) {
        set_error("too many open documents%s", "");
        free(text);
        free(path);
        return 0;
    }
    Doc *d = &docs[slot];
    d->used = 1;
    d->path = path;
    const char *dot = strrchr(path, '.');
    d->format = strdup(dot && !strchr(dot, '/') ? dot + 1 : "txt");
    for (char *p = d->format; *p; p++) *p = (char) tolower((unsigned char) *p);
    d->text = text;
    if (is_text_like(text, n) && n > 0) {
        size_t cap = 64;
        d->lines = malloc(cap * sizeof(char *));
        char *start = text;
        for (;;) {
            char *nl = strchr(start, '\n');
            if (nl) *nl = '\0';
            size_t len = strlen(start);
            if (len > 0 && start[len - 1] == '\r') start[len - 1] = '\0';
            if (!nl && *start == '\0') break;  /* no line after a final newline */
            if (d->line_count == cap) {
                cap *= 2;
                d->lines = realloc(d->lines, cap * sizeof(char *));
            }
            d->lines[d->line_count++] = start;
            if (!nl) break;
            start = nl + 1;
        }
    }
    last_error[0] = '\0';
    return slot + 1;
}

JNIEXPORT void JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeDocxClose(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    Doc *d = doc_for(handle);
    if (d) free_doc(d);
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeDocxInfoJson(JNIEnv *env, jclass cls, jlong handle) {
    (void) cls;
    Doc *d = doc_for(handle);
    Buf b = {0};
    if (!d) {
        put(&b, "{}");
        return jbuf(env, &b);
    }
    put(&b, "{\"format\":");
    put_json_string(&b, d->format, strlen(d->format));
    put(&b, ",\"pageCount\":"); put_num(&b, page_count(d));
    put(&b, ",\"pageWidthPt\":"); put_num(&b, PAGE_W);
    put(&b, ",\"pageHeightPt\":"); put_num(&b, PAGE_H);
    put(&b, ",\"loadTimeMs\":0,\"blockCount\":"); put_num(&b, (double) d->line_count);
    put(&b, "}");
    return jbuf(env, &b);
}

/* Blank pages, sheets and slides: the bitmap is filled with white. */
static jint erase_white(JNIEnv *env, jobject bitmap) {
    if (!bitmap) return -1;
    jclass bmp = (*env)->GetObjectClass(env, bitmap);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bmp, "eraseColor", "(I)V"), (jint) 0xFFFFFFFF);
    return 0;
}

JNIEXPORT jint JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeDocxRenderPage(JNIEnv *env, jclass cls, jlong handle, jint page, jobject bitmap) {
    (void) cls;
    Doc *d = doc_for(handle);
    return d && page >= 0 && page < page_count(d) ? erase_white(env, bitmap) : -1;
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeDocxGetEditableJson(JNIEnv *env, jclass cls, jlong handle) {
    (void) cls;
    Doc *d = doc_for(handle);
    Buf b = {0};
    put(&b, "{\"blocks\":[");
    for (size_t i = 0; d && i < d->line_count; i++) {
        if (i) put(&b, ",");
        if (strcmp(d->lines[i], "\f") == 0) {
            put(&b, "{\"type\":\"pagebreak\"}");
            continue;
        }
        put(&b, "{\"type\":\"paragraph\",\"text\":");
        put_json_string(&b, d->lines[i], strlen(d->lines[i]));
        put(&b, "}");
    }
    put(&b, "]}");
    return jbuf(env, &b);
}

static const char *find_ci(const char *hay, const char *needle) {
    size_t n = strlen(needle);
    if (n == 0) return NULL;
    for (; *hay; hay++) {
        if (strncasecmp(hay, needle, n) == 0) return hay;
    }
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeDocxSearch(JNIEnv *env, jclass cls, jlong handle, jstring jquery) {
    (void) cls;
    Doc *d = doc_for(handle);
    char *query = cstr(env, jquery, NULL);
    Buf b = {0};
    put(&b, "[");
    int hits = 0;
    for (size_t i = 0; d && i < d->line_count; i++) {
        if (!find_ci(d->lines[i], query)) continue;
        if (hits++) put(&b, ",");
        put(&b, "{\"pageIndex\":"); put_num(&b, (double) (i / LINES_PER_PAGE));
        put(&b, ",\"blockIndex\":"); put_num(&b, (double) i);
        put(&b, ",\"snippet\":");
        size_t len = strlen(d->lines[i]);
        put_json_string(&b, d->lines[i], len > 120 ? 120 : len);
        put(&b, "}");
    }
    put(&b, "]");
    free(query);
    return jbuf(env, &b);
}

/*
 * Appends the words of [line] as boxes: a word starts at x0 + column * char_w, the line's top is
 * y and its height h (all fractions). With links_only, just the words that are web addresses, as
 * links. *count counts what was written, for the commas.
 */
static void put_line_words(Buf *b, const char *line, double x0, double y, double char_w, double h, int links_only, int *count) {
    size_t col = 0;
    const char *p = line;
    while (*p) {
        while (*p == ' ' || *p == '\t' || *p == '\f') { p++; col++; }
        if (!*p) break;
        const char *start = p;
        size_t start_col = col;
        while (*p && *p != ' ' && *p != '\t' && *p != '\f') {
            if (((unsigned char) *p & 0xC0) != 0x80) col++;
            p++;
        }
        int is_link = strncmp(start, "http://", 7) == 0 || strncmp(start, "https://", 8) == 0;
        if (links_only && !is_link) continue;
        if ((*count)++) put(b, ",");
        put(b, links_only ? "{\"url\":" : "{\"text\":");
        put_json_string(b, start, (size_t) (p - start));
        put(b, ",\"x\":"); put_num(b, x0 + start_col * char_w);
        put(b, ",\"y\":"); put_num(b, y);
        put(b, ",\"w\":"); put_num(b, (col - start_col) * char_w);
        put(b, ",\"h\":"); put_num(b, h);
        put(b, "}");
    }
}

/* The words of a page's lines: line k of the page at MARGIN + k * LINE_PT, CHAR_PT a character. */
static jstring page_words_json(JNIEnv *env, jlong handle, jint page, int links_only) {
    Doc *d = doc_for(handle);
    Buf b = {0};
    put(&b, "[");
    int words = 0;
    for (size_t k = 0; d && page >= 0 && k < LINES_PER_PAGE; k++) {
        size_t i = (size_t) page * LINES_PER_PAGE + k;
        if (i >= d->line_count) break;
        put_line_words(&b, d->lines[i], MARGIN / PAGE_W, (MARGIN + k * LINE_PT) / PAGE_H, CHAR_PT / PAGE_W,
            (LINE_PT - 2) / PAGE_H, links_only, &words);
    }
    put(&b, "]");
    return jbuf(env, &b);
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeDocxPageWordBoxesJson(JNIEnv *env, jclass cls, jlong handle, jint page) {
    (void) cls;
    return page_words_json(env, handle, page, 0);
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeDocxPageLinksJson(JNIEnv *env, jclass cls, jlong handle, jint page) {
    (void) cls;
    return page_words_json(env, handle, page, 1);
}

/* ---- a small JSON reader for the blocks a save is given ---- */

static const char *skip_ws(const char *p) {
    while (*p == ' ' || *p == '\n' || *p == '\r' || *p == '\t') p++;
    return p;
}

/* Decodes the string at p (on its quote) into out, if given; returns the text after it. */
static const char *read_string(const char *p, Buf *out) {
    p++;
    while (*p && *p != '"') {
        if (*p == '\\' && p[1]) {
            p++;
            char c = *p;
            if (c == 'u' && p[1] && p[2] && p[3] && p[4]) {
                char hex[5] = {p[1], p[2], p[3], p[4], 0};
                unsigned cp = (unsigned) strtoul(hex, NULL, 16);
                p += 4;
                if (cp >= 0xD800 && cp < 0xDC00 && p[1] == '\\' && p[2] == 'u') {
                    char low[5] = {p[3], p[4], p[5], p[6], 0};
                    cp = 0x10000 + ((cp - 0xD800) << 10) + ((unsigned) strtoul(low, NULL, 16) - 0xDC00);
                    p += 6;
                }
                char u[4];
                size_t n;
                if (cp < 0x80) { u[0] = (char) cp; n = 1; }
                else if (cp < 0x800) { u[0] = (char) (0xC0 | cp >> 6); u[1] = (char) (0x80 | (cp & 0x3F)); n = 2; }
                else if (cp < 0x10000) { u[0] = (char) (0xE0 | cp >> 12); u[1] = (char) (0x80 | ((cp >> 6) & 0x3F)); u[2] = (char) (0x80 | (cp & 0x3F)); n = 3; }
                else { u[0] = (char) (0xF0 | cp >> 18); u[1] = (char) (0x80 | ((cp >> 12) & 0x3F)); u[2] = (char) (0x80 | ((cp >> 6) & 0x3F)); u[3] = (char) (0x80 | (cp & 0x3F)); n = 4; }
                if (out) put_n(out, u, n);
            } else {
                char e = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                if (out) put_n(out, &e, 1);
            }
            p++;
        } else {
            if (out) put_n(out, p, 1);
            p++;
        }
    }
    return *p ? p + 1 : p;
}

/* Skips one JSON value; an object at depth 1 (a block) hands its "text" member to out, a line,
 * and a page break block a form-feed line. */
static const char *read_value(const char *p, int depth, Buf *out) {
    p = skip_ws(p);
    if (*p == '"') return read_string(p, NULL);
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        int object = *p == '{';
        p = skip_ws(p + 1);
        int first = 1;
        while (*p && *p != close) {
            if (!first) p = skip_ws(p + 1);  /* the comma */
            first = 0;
            p = skip_ws(p);
            if (object) {
                Buf key = {0};
                p = skip_ws(read_string(p, &key));
                p = skip_ws(p + 1);  /* the colon */
                int is_text = depth == 1 && key.data && strcmp(key.data, "text") == 0 && *p == '"';
                int is_type = depth == 1 && key.data && strcmp(key.data, "type") == 0 && *p == '"';
                free(key.data);
                if (is_type) {
                    Buf type = {0};
                    p = read_string(p, &type);
                    if (type.data && strcmp(type.data, "pagebreak") == 0) put(out, "\f\n");
                    free(type.data);
                } else if (is_text) {
                    Buf text = {0};
                    p = read_string(p, &text);
                    if (text.data) put_n(out, text.data, text.len);
                    put(out, "\n");
                    free(text.data);
                } else {
                    p = read_value(p, depth + 1, out);
                }
            } else {
                p = read_value(p, depth + 1, out);
            }
            p = skip_ws(p);
        }
        return *p ? p + 1 : p;
    }
    while (*p && *p != ',' && *p != '}' && *p != ']') p++;
    return p;
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeDocxSave(JNIEnv *env, jclass cls, jstring jsource, jstring jout, jstring jformat, jstring jblocks) {
    (void) cls; (void) jsource; (void) jformat;
    char *out_path = cstr(env, jout, NULL);
    char *blocks = cstr(env, jblocks, NULL);
    const char *p = skip_ws(blocks);
    /* The blocks come as an array, or as the "blocks" member of an object. */
    if (*p == '{') {
        const char *member = strstr(p, "\"blocks\"");
        p = member ? strchr(member, '[') : NULL;
    }
    Buf text = {0};
    put(&text, "");
    if (p && *p == '[') read_value(p, 0, &text);
    FILE *f = fopen(out_path, "wb");
    Buf result = {0};
    if (!f) {
        set_error("cannot write %s", out_path);
        put(&result, "ERROR: ");
        put(&result, last_error);
    } else {
        fwrite(text.data, 1, text.len, f);
        fclose(f);
        put(&result, "OK");
    }
    free(text.data);
    free(blocks);
    free(out_path);
    return jbuf(env, &result);
}

/* ---- workbooks ---- */

#define MAX_BOOKS 32
#define MAX_SHEETS 32
#define ROWS_PER_PRINT_PAGE 50

typedef struct {
    int row, col;
    char *text;
} Cell;

typedef struct {
    char name[64];
    Cell *cells;
    size_t count, cap;
} Sheet;

typedef struct {
    int used;
    char *format;
    char delimiter;
    Sheet sheets[MAX_SHEETS];
    int sheet_count;
} Book;

static Book books[MAX_BOOKS];

static Book *book_for(jlong handle) {
    if (handle < 1 || handle > MAX_BOOKS || !books[handle - 1].used) return NULL;
    return &books[handle - 1];
}

static Sheet *sheet_for(Book *b, jint index) {
    return b && index >= 0 && index < b->sheet_count ? &b->sheets[index] : NULL;
}

static Cell *find_cell(Sheet *s, int row, int col) {
    for (size_t i = 0; i < s->count; i++) {
        if (s->cells[i].row == row && s->cells[i].col == col) return &s->cells[i];
    }
    return NULL;
}

/* Stores text as typed; an empty text clears the cell. */
static void set_cell(Sheet *s, int row, int col, const char *text, size_t len) {
    Cell *c = find_cell(s, row, col);
    if (len == 0) {
        if (c) {
            free(c->text);
            *c = s->cells[--s->count];
        }
        return;
    }
    if (!c) {
        if (s->count == s->cap) {
            s->cap = s->cap ? s->cap * 2 : 64;
            s->cells = realloc(s->cells, s->cap * sizeof(Cell));
        }
        c = &s->cells[s->count++];
        c->row = row;
        c->col = col;
        c->text = NULL;
    }
    free(c->text);
    c->text = malloc(len + 1);
    memcpy(c->text, text, len);
    c->text[len] = '\0';
}

static void add_sheet(Book *b, const char *name) {
    Sheet *s = &b->sheets[b->sheet_count++];
    memset(s, 0, sizeof *s);
    snprintf(s->name, sizeof s->name, "%s", name);
}

/* Reads delimited text: quoted fields may hold the delimiter, quotes ("") and line breaks. */
static void read_delimited(Sheet *s, const char *p, char delimiter) {
    int row = 0, col = 0;
    Buf field = {0};
    while (*p) {
        field.len = 0;
        if (*p == '"') {
            p++;
            while (*p) {
                if (*p == '"' && p[1] == '"') { put_n(&field, "\"", 1); p += 2; }
                else if (*p == '"') { p++; break; }
                else { put_n(&field, p, 1); p++; }
            }
            while (*p && *p != delimiter && *p != '\n' && *p != '\r') p++;
        } else {
            while (*p && *p != delimiter && *p != '\n' && *p != '\r') { put_n(&field, p, 1); p++; }
        }
        set_cell(s, row, col, field.data ? field.data : "", field.len);
        if (*p == delimiter) { p++; col++; continue; }
        if (*p == '\r') p++;
        if (*p == '\n') p++;
        row++;
        col = 0;
    }
    free(field.data);
}

static int is_number(const char *text) {
    if (!*text) return 0;
    char *end;
    strtod(text, &end);
    while (*end == ' ') end++;
    return *end == '\0';
}

static void put_cell_json(Buf *b, const Cell *c) {
    put(b, "{\"r\":"); put_num(b, c->row);
    put(b, ",\"c\":"); put_num(b, c->col);
    put(b, ",\"v\":"); put_json_string(b, c->text, strlen(c->text));
    put(b, ",\"raw\":"); put_json_string(b, c->text, strlen(c->text));
    if (c->text[0] == '=') { put(b, ",\"f\":"); put_json_string(b, c->text, strlen(c->text)); }
    put(b, is_number(c->text) ? ",\"num\":true}" : ",\"num\":false}");
}

JNIEXPORT jlong JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeXlsxOpen(JNIEnv *env, jclass cls, jstring jpath) {
    (void) cls;
    char *path = cstr(env, jpath, NULL);
    int slot = -1;
    for (int i = 0; i < MAX_BOOKS; i++) if (!books[i].used) { slot = i; break; }
    size_t n;
    char *text = slot >= 0 ? read_file(path, &n) : NULL;
    if (!text) {
        set_error(slot < 0 ? "too many open workbooks: %s" : "cannot read %s", path);
        free(path);
        return 0;
    }
    Book *b = &books[slot];
    memset(b, 0, sizeof *b);
    b->used = 1;
    const char *dot = strrchr(path, '.');
    b->format = strdup(dot && !strchr(dot, '/') ? dot + 1 : "csv");
    for (char *p = b->format; *p; p++) *p = (char) tolower((unsigned char) *p);
    add_sheet(b, "Hoja1");
    int delimited = strcmp(b->format, "csv") == 0 || strcmp(b->format, "tsv") == 0;
    if (delimited && is_text_like(text, n)) {
        const char *first_line_end = strchr(text, '\n');
        size_t first_len = first_line_end ? (size_t) (first_line_end - text) : n;
        b->delimiter = strcmp(b->format, "tsv") == 0 || memchr(text, '\t', first_len) ? '\t' : ',';
        read_delimited(&b->sheets[0], text, b->delimiter);
    } else {
        b->delimiter = ',';
    }
    free(text);
    free(path);
    last_error[0] = '\0';
    return slot + 1;
}

JNIEXPORT void JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeXlsxClose(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    Book *b = book_for(handle);
    if (!b) return;
    for (int i = 0; i < b->sheet_count; i++) {
        for (size_t k = 0; k < b->sheets[i].count; k++) free(b->sheets[i].cells[k].text);
        free(b->sheets[i].cells);
    }
    free(b->format);
    memset(b, 0, sizeof *b);
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeXlsxInfoJson(JNIEnv *env, jclass cls, jlong handle) {
    (void) cls;
    Book *b = book_for(handle);
    Buf out = {0};
    put(&out, "{\"format\":");
    put_json_string(&out, b ? b->format : "", b ? strlen(b->format) : 0);
    put(&out, ",\"loadTimeMs\":0,\"sheets\":[");
    for (int i = 0; b && i < b->sheet_count; i++) {
        int max_row = 0, max_col = 0;
        for (size_t k = 0; k < b->sheets[i].count; k++) {
            if (b->sheets[i].cells[k].row + 1 > max_row) max_row = b->sheets[i].cells[k].row + 1;
            if (b->sheets[i].cells[k].col + 1 > max_col) max_col = b->sheets[i].cells[k].col + 1;
        }
        if (i) put(&out, ",");
        put(&out, "{\"index\":"); put_num(&out, i);
        put(&out, ",\"name\":"); put_json_string(&out, b->sheets[i].name, strlen(b->sheets[i].name));
        put(&out, ",\"maxRow\":"); put_num(&out, max_row);
        put(&out, ",\"maxCol\":"); put_num(&out, max_col);
        put(&out, "}");
    }
    put(&out, "]}");
    return jbuf(env, &out);
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeXlsxGetWindowJson(JNIEnv *env, jclass cls, jlong handle, jint sheet, jint r0, jint c0, jint r1, jint c1) {
    (void) cls;
    Sheet *s = sheet_for(book_for(handle), sheet);
    Buf out = {0};
    put(&out, "{\"colWidths\":{},\"merges\":[],\"cells\":[");
    int written = 0;
    for (size_t k = 0; s && k < s->count; k++) {
        Cell *c = &s->cells[k];
        if (c->row < r0 || c->row > r1 || c->col < c0 || c->col > c1) continue;
        if (written++) put(&out, ",");
        put_cell_json(&out, c);
    }
    put(&out, "]}");
    return jbuf(env, &out);
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeXlsxSetCell(JNIEnv *env, jclass cls, jlong handle, jint sheet, jint row, jint col, jstring jinput) {
    (void) cls;
    Sheet *s = sheet_for(book_for(handle), sheet);
    Buf out = {0};
    if (!s || row < 0 || col < 0) {
        set_error("no such sheet or cell%s", "");
        put(&out, "{}");
        return jbuf(env, &out);
    }
    size_t len;
    char *input = cstr(env, jinput, &len);
    set_cell(s, row, col, input, len);
    free(input);
    put(&out, "{\"cells\":[");
    Cell *c = find_cell(s, row, col);
    if (c) put_cell_json(&out, c);
    put(&out, "]}");
    return jbuf(env, &out);
}

JNIEXPORT jint JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeXlsxAddSheet(JNIEnv *env, jclass cls, jlong handle, jstring jname) {
    (void) cls;
    Book *b = book_for(handle);
    if (!b || b->sheet_count >= MAX_SHEETS) return -1;
    char *name = cstr(env, jname, NULL);
    add_sheet(b, name);
    free(name);
    return b->sheet_count - 1;
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeXlsxSearch(JNIEnv *env, jclass cls, jlong handle, jstring jquery) {
    (void) cls;
    Book *b = book_for(handle);
    char *query = cstr(env, jquery, NULL);
    Buf out = {0};
    put(&out, "[");
    int hits = 0;
    for (int i = 0; b && i < b->sheet_count; i++) {
        for (size_t k = 0; k < b->sheets[i].count; k++) {
            Cell *c = &b->sheets[i].cells[k];
            if (!find_ci(c->text, query)) continue;
            char ref[32];
            int col = c->col;
            char letters[8];
            int n = 0;
            do { letters[n++] = (char) ('A' + col % 26); col = col / 26 - 1; } while (col >= 0 && n < 7);
            for (int a = 0; a < n; a++) ref[a] = letters[n - 1 - a];
            snprintf(ref + n, sizeof ref - (size_t) n, "%d", c->row + 1);
            if (hits++) put(&out, ",");
            put(&out, "{\"sheetIndex\":"); put_num(&out, i);
            put(&out, ",\"sheetName\":"); put_json_string(&out, b->sheets[i].name, strlen(b->sheets[i].name));
            put(&out, ",\"row\":"); put_num(&out, c->row);
            put(&out, ",\"col\":"); put_num(&out, c->col);
            put(&out, ",\"cellRef\":"); put_json_string(&out, ref, strlen(ref));
            put(&out, ",\"value\":"); put_json_string(&out, c->text, strlen(c->text));
            put(&out, "}");
        }
    }
    put(&out, "]");
    free(query);
    return jbuf(env, &out);
}

JNIEXPORT jint JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeXlsxRenderSheet(JNIEnv *env, jclass cls, jlong handle, jint sheet, jobject bitmap) {
    (void) cls;
    return sheet_for(book_for(handle), sheet) ? erase_white(env, bitmap) : -1;
}

static int print_pages(Sheet *s) {
    int rows = 0;
    for (size_t k = 0; k < s->count; k++) if (s->cells[k].row + 1 > rows) rows = s->cells[k].row + 1;
    int pages = (rows + ROWS_PER_PRINT_PAGE - 1) / ROWS_PER_PRINT_PAGE;
    return pages < 1 ? 1 : pages;
}

JNIEXPORT jint JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeXlsxGetPrintPageCount(JNIEnv *env, jclass cls, jlong handle, jint sheet) {
    (void) env; (void) cls;
    Sheet *s = sheet_for(book_for(handle), sheet);
    return s ? print_pages(s) : 0;
}

JNIEXPORT jint JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeXlsxRenderPrintPage(JNIEnv *env, jclass cls, jlong handle, jint sheet, jint page, jobject bitmap) {
    (void) cls;
    Sheet *s = sheet_for(book_for(handle), sheet);
    return s && page >= 0 && page < print_pages(s) ? erase_white(env, bitmap) : -1;
}

/* Writes the first sheet as delimited text, quoting fields that need it. */
JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeXlsxSave(JNIEnv *env, jclass cls, jlong handle, jstring jout) {
    (void) cls;
    Book *b = book_for(handle);
    char *out_path = cstr(env, jout, NULL);
    Buf result = {0};
    FILE *f = b ? fopen(out_path, "wb") : NULL;
    if (!f) {
        set_error("cannot write %s", out_path);
        put(&result, "ERROR: ");
        put(&result, last_error);
        free(out_path);
        return jbuf(env, &result);
    }
    Sheet *s = &b->sheets[0];
    int rows = 0, cols = 0;
    for (size_t k = 0; k < s->count; k++) {
        if (s->cells[k].row + 1 > rows) rows = s->cells[k].row + 1;
        if (s->cells[k].col + 1 > cols) cols = s->cells[k].col + 1;
    }
    for (int r = 0; r < rows; r++) {
        for (int c = 0; c < cols; c++) {
            if (c) fputc(b->delimiter, f);
            Cell *cell = find_cell(s, r, c);
            if (!cell) continue;
            const char *t = cell->text;
            if (strchr(t, b->delimiter) || strchr(t, '"') || strchr(t, '\n')) {
                fputc('"', f);
                for (; *t; t++) { if (*t == '"') fputc('"', f); fputc(*t, f); }
                fputc('"', f);
            } else {
                fputs(t, f);
            }
        }
        fputc('\n', f);
    }
    fclose(f);
    free(out_path);
    put(&result, "OK");
    return jbuf(env, &result);
}

/* ---- presentations ---- */

#define MAX_DECKS 32
#define SLIDE_W_EMU 9144000
#define SLIDE_H_EMU 5143500
#define NOTES_PREFIX "Notas: "
#define ANIM_MARK "+ "

typedef struct {
    Buf lines[64];
    int line_count;
    Buf notes;
} Slide;

typedef struct {
    int used;
    Slide *slides;
    int count;
} Deck;

static Deck decks[MAX_DECKS];

static void free_slides(Slide *slides, int count) {
    for (int i = 0; i < count; i++) {
        for (int k = 0; k < slides[i].line_count; k++) free(slides[i].lines[k].data);
        free(slides[i].notes.data);
    }
    free(slides);
}

/* Reads [path] as slides; *count gets how many (at least one for a readable file). */
static Slide *read_slides(const char *path, int *count) {
    size_t n;
    char *text = read_file(path, &n);
    if (!text) return NULL;
    int cap = 8;
    Slide *slides = calloc((size_t) cap, sizeof(Slide));
    *count = 0;
    if (is_text_like(text, n)) {
        int open = 0;
        char *p = text;
        while (*p) {
            char *nl = strchr(p, '\n');
            size_t len = nl ? (size_t) (nl - p) : strlen(p);
            if (len > 0 && p[len - 1] == '\r') len--;
            int blank = 1;
            for (size_t i = 0; i < len; i++) if (p[i] != ' ' && p[i] != '\t') blank = 0;
            if (blank) {
                open = 0;
            } else {
                if (!open) {
                    if (*count == cap) {
                        slides = realloc(slides, (size_t) cap * 2 * sizeof(Slide));
                        memset(slides + cap, 0, (size_t) cap * sizeof(Slide));
                        cap *= 2;
                    }
                    (*count)++;
                    open = 1;
                }
                Slide *s = &slides[*count - 1];
                if (len >= strlen(NOTES_PREFIX) && strncmp(p, NOTES_PREFIX, strlen(NOTES_PREFIX)) == 0) {
                    put_n(&s->notes, p + strlen(NOTES_PREFIX), len - strlen(NOTES_PREFIX));
                } else if (s->line_count < 64) {
                    put_n(&s->lines[s->line_count], "", 0);
                    put_n(&s->lines[s->line_count++], p, len);
                }
            }
            if (!nl) break;
            p = nl + 1;
        }
    }
    free(text);
    if (*count == 0) *count = 1;
    return slides;
}

static Deck *deck_for(jlong handle) {
    if (handle < 1 || handle > MAX_DECKS || !decks[handle - 1].used) return NULL;
    return &decks[handle - 1];
}

static const char *line_text(Slide *s, int k) {
    return s->lines[k].data ? s->lines[k].data : "";
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativePreflight(JNIEnv *env, jclass cls, jstring jpath) {
    (void) cls;
    char *path = cstr(env, jpath, NULL);
    int count = 0;
    Slide *slides = read_slides(path, &count);
    Buf out = {0};
    const char *dot = strrchr(path, '.');
    const char *kind = dot && !strchr(dot, '/') ? dot + 1 : "";
    put(&out, "{\"supported\":");
    put(&out, slides ? "true" : "false");
    put(&out, ",\"kind\":");
    put_json_string(&out, kind, strlen(kind));
    put(&out, ",\"slides\":"); put_num(&out, slides ? count : 0);
    put(&out, ",\"widthEmu\":"); put_num(&out, SLIDE_W_EMU);
    put(&out, ",\"heightEmu\":"); put_num(&out, SLIDE_H_EMU);
    put(&out, ",\"reason\":");
    put(&out, slides ? "\"\"}" : "\"cannot read file\"}");
    if (slides) free_slides(slides, count);
    else set_error("cannot read %s", path);
    free(path);
    return jbuf(env, &out);
}

JNIEXPORT jlong JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeOpenDocument(JNIEnv *env, jclass cls, jstring jpath) {
    (void) cls;
    char *path = cstr(env, jpath, NULL);
    int slot = -1;
    for (int i = 0; i < MAX_DECKS; i++) if (!decks[i].used) { slot = i; break; }
    int count = 0;
    Slide *slides = slot >= 0 ? read_slides(path, &count) : NULL;
    if (!slides) {
        set_error("cannot read %s", path);
        free(path);
        return 0;
    }
    free(path);
    decks[slot].used = 1;
    decks[slot].slides = slides;
    decks[slot].count = count;
    last_error[0] = '\0';
    return slot + 1;
}

JNIEXPORT void JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeCloseDocument(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    Deck *d = deck_for(handle);
    if (!d) return;
    free_slides(d->slides, d->count);
    memset(d, 0, sizeof *d);
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeGetDocumentInfoJson(JNIEnv *env, jclass cls, jlong handle) {
    (void) cls;
    Deck *d = deck_for(handle);
    Buf out = {0};
    put(&out, "{\"slideCount\":"); put_num(&out, d ? d->count : 0);
    put(&out, ",\"widthEmu\":"); put_num(&out, SLIDE_W_EMU);
    put(&out, ",\"heightEmu\":"); put_num(&out, SLIDE_H_EMU);
    put(&out, ",\"aspectRatio\":"); put_num(&out, (double) SLIDE_W_EMU / SLIDE_H_EMU);
    put(&out, ",\"loadTimeMs\":0,\"titles\":[");
    for (int i = 0; d && i < d->count; i++) {
        if (i) put(&out, ",");
        const char *title = d->slides[i].line_count > 0 ? line_text(&d->slides[i], 0) : "";
        put_json_string(&out, title, strlen(title));
    }
    put(&out, "]}");
    return jbuf(env, &out);
}

JNIEXPORT jint JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeRenderSlideToBitmap(JNIEnv *env, jclass cls, jlong handle, jint slide, jobject bitmap) {
    (void) cls;
    Deck *d = deck_for(handle);
    return d && slide >= 0 && slide < d->count ? erase_white(env, bitmap) : -1;
}

/* The web addresses among a slide's words, in slide fractions: line k at 0.1 + 0.08 k. */
JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativePptxSlideLinksJson(JNIEnv *env, jclass cls, jlong handle, jint slide) {
    (void) cls;
    Deck *d = deck_for(handle);
    Buf out = {0};
    put(&out, "[");
    int links = 0;
    for (int k = 0; d && slide >= 0 && slide < d->count && k < d->slides[slide].line_count; k++) {
        put_line_words(&out, line_text(&d->slides[slide], k), 0.06, 0.1 + k * 0.08, 0.015, 0.06, 1, &links);
    }
    put(&out, "]");
    return jbuf(env, &out);
}

/* The slides of the file at jpath, as read_slides. */
static Slide *read_slides_of(JNIEnv *env, jstring jpath, int *count) {
    char *path = cstr(env, jpath, NULL);
    Slide *slides = read_slides(path, count);
    free(path);
    return slides;
}

/* A slide's objects: each line k is a text item, id k + 1, in the box of the links' layout. */
JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativePptxGetSlideCanvasObjectsJson(JNIEnv *env, jclass cls, jstring jpath, jint slide) {
    (void) cls;
    int count = 0;
    Slide *slides = read_slides_of(env, jpath, &count);
    Buf out = {0};
    put(&out, "{\"slideWidthEmu\":"); put_num(&out, SLIDE_W_EMU);
    put(&out, ",\"slideHeightEmu\":"); put_num(&out, SLIDE_H_EMU);
    put(&out, ",\"objects\":[");
    for (int k = 0; slides && slide >= 0 && slide < count && k < slides[slide].line_count; k++) {
        const char *line = line_text(&slides[slide], k);
        size_t chars = 0;
        for (const char *c = line; *c; c++) if (((unsigned char) *c & 0xC0) != 0x80) chars++;
        char name[32];
        snprintf(name, sizeof name, k == 0 ? "Título" : "Texto %d", k);
        if (k) put(&out, ",");
        put(&out, "{\"nvId\":\""); put_num(&out, k + 1);
        put(&out, "\",\"name\":"); put_json_string(&out, name, strlen(name));
        put(&out, ",\"xEmu\":"); put_num(&out, 0.06 * SLIDE_W_EMU);
        put(&out, ",\"yEmu\":"); put_num(&out, (0.1 + k * 0.08) * SLIDE_H_EMU);
        put(&out, ",\"cxEmu\":"); put_num(&out, chars * 0.015 * SLIDE_W_EMU);
        put(&out, ",\"cyEmu\":"); put_num(&out, 0.06 * SLIDE_H_EMU);
        put(&out, "}");
    }
    put(&out, "]}");
    if (slides) free_slides(slides, count);
    return jbuf(env, &out);
}

/* The lines that start with ANIM_MARK enter one click after another, in their order. */
JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativePptxGetTransitionsAndAnimationsJson(JNIEnv *env, jclass cls, jstring jpath) {
    (void) cls;
    int count = 0;
    Slide *slides = read_slides_of(env, jpath, &count);
    Buf out = {0};
    put(&out, "{\"slides\":[");
    for (int i = 0; slides && i < count; i++) {
        if (i) put(&out, ",");
        put(&out, "{\"index\":"); put_num(&out, i);
        put(&out, ",\"animations\":[");
        int order = 0;
        for (int k = 0; k < slides[i].line_count; k++) {
            if (strncmp(line_text(&slides[i], k), ANIM_MARK, strlen(ANIM_MARK)) != 0) continue;
            if (order) put(&out, ",");
            put(&out, "{\"nvId\":\""); put_num(&out, k + 1);
            put(&out, "\",\"effect\":\"appear\",\"order\":"); put_num(&out, order++);
            put(&out, ",\"durMs\":500}");
        }
        put(&out, "]}");
    }
    put(&out, "]}");
    if (slides) free_slides(slides, count);
    return jbuf(env, &out);
}

/* Slides render blank, whichever objects are hidden. */
JNIEXPORT jint JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeRenderSlideFilteredToBitmap(JNIEnv *env, jclass cls, jlong handle, jint slide, jstring hidden, jobject bitmap) {
    (void) hidden;
    return Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeRenderSlideToBitmap(env, cls, handle, slide, bitmap);
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativePptxGetSlideEditableJson(JNIEnv *env, jclass cls, jstring jpath, jint slide) {
    (void) cls;
    int count = 0;
    Slide *slides = read_slides_of(env, jpath, &count);
    Buf out = {0};
    if (!slides || slide < 0 || slide >= count) {
        put(&out, "{\"error\":\"no such slide\"}");
        if (slides) free_slides(slides, count);
        return jbuf(env, &out);
    }
    Slide *s = &slides[slide];
    put(&out, "{\"slideIndex\":"); put_num(&out, slide);
    put(&out, ",\"slideCount\":"); put_num(&out, count);
    put(&out, ",\"notes\":");
    put_json_string(&out, s->notes.data ? s->notes.data : "", s->notes.len);
    put(&out, ",\"items\":[");
    for (int k = 0; k < s->line_count; k++) {
        char name[32];
        if (k == 0) snprintf(name, sizeof name, "Título");
        else snprintf(name, sizeof name, "Texto %d", k);
        if (k) put(&out, ",");
        put(&out, "{\"shapeIndex\":"); put_num(&out, k);
        put(&out, ",\"name\":"); put_json_string(&out, name, strlen(name));
        put(&out, ",\"text\":"); put_json_string(&out, line_text(s, k), s->lines[k].len);
        put(&out, "}");
    }
    put(&out, "]}");
    free_slides(slides, count);
    return jbuf(env, &out);
}

/* Replaces the slide's lines by the texts of the edits (in their order) and its notes. */
JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativePptxSaveSlideEdits(JNIEnv *env, jclass cls, jstring jpath, jstring jout, jint slide, jstring jedits, jstring jnotes) {
    (void) cls;
    char *path = cstr(env, jpath, NULL);
    char *out_path = cstr(env, jout, NULL);
    char *edits = cstr(env, jedits, NULL);
    size_t notes_len;
    char *notes = cstr(env, jnotes, &notes_len);
    int count = 0;
    Slide *slides = read_slides(path, &count);
    Buf result = {0};
    Buf texts = {0};
    put(&texts, "");
    const char *p = skip_ws(edits);
    if (*p == '[') read_value(p, 0, &texts);
    FILE *f = slides && slide >= 0 && slide < count ? fopen(out_path, "wb") : NULL;
    if (!f) {
        set_error("cannot save slide edits to %s", out_path);
        put(&result, "ERROR: ");
        put(&result, last_error);
    } else {
        for (int i = 0; i < count; i++) {
            if (i) fputc('\n', f);
            if (i == slide) {
                /* An emptied item leaves no blank line, which would split the slide. */
                for (char *line = texts.data; line && *line;) {
                    char *nl = strchr(line, '\n');
                    size_t len = nl ? (size_t) (nl - line) : strlen(line);
                    if (len > 0) { fwrite(line, 1, len, f); fputc('\n', f); }
                    line = nl ? nl + 1 : line + len;
                }
                if (notes_len > 0) fprintf(f, "%s%s\n", NOTES_PREFIX, notes);
            } else {
                for (int k = 0; k < slides[i].line_count; k++) fprintf(f, "%s\n", line_text(&slides[i], k));
                if (slides[i].notes.len > 0) fprintf(f, "%s%s\n", NOTES_PREFIX, slides[i].notes.data);
            }
        }
        fclose(f);
        put(&result, "OK");
    }
    if (slides) free_slides(slides, count);
    free(texts.data);
    free(notes);
    free(edits);
    free(out_path);
    free(path);
    return jbuf(env, &result);
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeGetLastError(JNIEnv *env, jclass cls) {
    (void) cls;
    return jstr(env, last_error, strlen(last_error));
}

/* ---- PDF: each call is handed on to the static method of the same name in EnginePdf
 * (stubs/host), which does the work with Apache PDFBox; an exception it throws reaches the
 * Kotlin wrapper, which answers with its fallback. ---- */

#define PDF_HOST "top/drarivan/carbonoffice/host/EnginePdf"
#define S "Ljava/lang/String;"

static jmethodID pdf_method(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, PDF_HOST);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define PDF_PAGE_CALL(name) \
    JNIEXPORT jstring JNICALL \
    Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_##name(JNIEnv *env, jclass cls, jstring path, jint page) { \
        jmethodID m = pdf_method(env, &cls, #name, "(" S "I)" S); \
        return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, path, page) : NULL; \
    }

PDF_PAGE_CALL(nativePdfPageText)
PDF_PAGE_CALL(nativePdfPageWordBoxesJson)
PDF_PAGE_CALL(nativePdfPageLinksJson)

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativePdfAcroFormFieldsJson(JNIEnv *env, jclass cls, jstring path) {
    jmethodID m = pdf_method(env, &cls, "nativePdfAcroFormFieldsJson", "(" S ")" S);
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, path) : NULL;
}

#define PDF_UPDATE_CALL(name) \
    JNIEXPORT jint JNICALL \
    Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_##name(JNIEnv *env, jclass cls, jstring in, jstring out, jstring json) { \
        jmethodID m = pdf_method(env, &cls, #name, "(" S S S ")I"); \
        return m ? (*env)->CallStaticIntMethod(env, cls, m, in, out, json) : 0; \
    }

PDF_UPDATE_CALL(nativePdfFillAcroFormIncremental)
PDF_UPDATE_CALL(nativePdfAppendAnnotationsIncremental)

JNIEXPORT jint JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativePdfEncryptFile(JNIEnv *env, jclass cls, jstring in, jstring out, jstring user, jstring owner) {
    jmethodID m = pdf_method(env, &cls, "nativePdfEncryptFile", "(" S S S S ")I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, in, out, user, owner) : 0;
}

JNIEXPORT jstring JNICALL
Java_top_drarivan_carbonoffice_engine_RustOfficeEngine_nativeDecryptDocument(JNIEnv *env, jclass cls, jstring in, jstring out, jstring password) {
    jmethodID m = pdf_method(env, &cls, "nativeDecryptDocument", "(" S S S ")" S);
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, in, out, password) : NULL;
}
