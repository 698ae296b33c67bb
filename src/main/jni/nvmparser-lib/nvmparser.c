/*
 * nvmparser-lib: reads the app's .nvm model files for com.selrerel.nvmparser.NativeNVMParser and
 * NativeNVMMeshData.
 *
 * .nvm layout. Numbers are little-endian; f32 is IEEE-754 binary32; a "string" is a u32 byte
 * length (at least 1) followed by that many printable ASCII bytes (0x20-0x7e), no terminator.
 *   char[4] magic "NVM1"
 *   u32     version, 1
 *   u32     flags: bit 0 vertical (top/bottom) stereo, bit 1 positional tracking
 *   f32[3]  camera position x, y, z (the eye offset)
 *   u32     mesh count, then per mesh:
 *     string  name. A "_Left"/"_Right" suffix keeps a mesh to one eye. "0_Sphere" is the video
 *             surface; other meshes are scenery, textured by the file whose name without
 *             extension is the mesh name in lower case.
 *     u32     vertex count V, then V*3 f32 positions, V*3 f32 normals, V*2 f32 texture coords
 *     u32     index count I (triangles, so a multiple of 3), then I u16 indices, each below V
 *   u32     texture count, then per texture:
 *     string  file name, e.g. "sky.png": no '/' or '\', not starting with '.'
 *     u32     byte length, then the file's bytes (a PNG, JPEG or TGA as it is)
 *   nothing may follow.
 * parse() checks the whole file before it keeps anything, then writes each texture to
 * <assetBasePath>/<file name>. A missing, truncated or malformed file makes it return false.
 * getMeshes() hands its meshes to the caller, who frees each with NativeNVMMeshData.release;
 * release() of the parser frees the meshes it still holds.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct { char *name; uint32_t nv, ni; float *pos, *nrm, *uv; uint16_t *idx; } Mesh;
typedef struct { uint32_t flags, nmesh; float cam[3]; Mesh **mesh; } Parser;
typedef struct { const unsigned char *p, *end; } Rd;

#define HANDLE(x) ((jlong)(intptr_t)(x))
#define PARSER(h) ((Parser *)(intptr_t)(h))
#define MESH(h) ((Mesh *)(intptr_t)(h))
#define FN(cls, name) JNICALL Java_com_selrerel_nvmparser_Native##cls##_##name

static uint32_t le32(const unsigned char *b) {
    return b[0] | (uint32_t)b[1] << 8 | (uint32_t)b[2] << 16 | (uint32_t)b[3] << 24;
}

static int take(Rd *r, uint64_t n, const unsigned char **out) {
    if ((uint64_t)(r->end - r->p) < n) return 0;
    *out = r->p;
    r->p += n;
    return 1;
}

static int u32(Rd *r, uint32_t *v) {
    const unsigned char *b;
    if (!take(r, 4, &b)) return 0;
    *v = le32(b);
    return 1;
}

static int f32s(Rd *r, uint64_t n, float **out) {
    const unsigned char *b;
    uint64_t i;
    if (!take(r, n * 4, &b) || !(*out = malloc(n ? n * 4 : 1))) return 0;
    for (i = 0; i < n; i++) {
        uint32_t v = le32(b + 4 * i);
        memcpy(*out + i, &v, 4);
    }
    return 1;
}

static int u16s(Rd *r, uint64_t n, uint16_t **out) {
    const unsigned char *b;
    uint64_t i;
    if (!take(r, n * 2, &b) || !(*out = malloc(n ? n * 2 : 1))) return 0;
    for (i = 0; i < n; i++) (*out)[i] = (uint16_t)(b[2 * i] | b[2 * i + 1] << 8);
    return 1;
}

static char *str(Rd *r) {
    const unsigned char *b;
    uint32_t n, i;
    char *s;
    if (!u32(r, &n) || !n || !take(r, n, &b)) return NULL;
    for (i = 0; i < n; i++)
        if (b[i] < 0x20 || b[i] > 0x7e) return NULL;
    if (!(s = malloc((size_t)n + 1))) return NULL;
    memcpy(s, b, n);
    s[n] = 0;
    return s;
}

static void mesh_free(Mesh *m) {
    if (!m) return;
    free(m->name); free(m->pos); free(m->nrm); free(m->uv); free(m->idx);
    free(m);
}

static void meshes_free(Mesh **ms, uint32_t n) {
    while (n) mesh_free(ms[--n]);
    free(ms);
}

static Mesh *mesh_read(Rd *r) {
    Mesh *m = calloc(1, sizeof *m);
    uint32_t i;
    if (!m || !(m->name = str(r)) || !u32(r, &m->nv) || !f32s(r, 3ull * m->nv, &m->pos)
            || !f32s(r, 3ull * m->nv, &m->nrm) || !f32s(r, 2ull * m->nv, &m->uv)
            || !u32(r, &m->ni) || m->ni % 3 || !u16s(r, m->ni, &m->idx)) {
        mesh_free(m);
        return NULL;
    }
    for (i = 0; i < m->ni; i++)
        if (m->idx[i] >= m->nv) { mesh_free(m); return NULL; }
    return m;
}

/* One texture entry; if base is set, also writes it there. */
static int texture(Rd *r, const char *base) {
    const unsigned char *b;
    uint32_t n;
    char *name = str(r), *path;
    int ok = name && name[0] != '.' && !strpbrk(name, "/\\") && u32(r, &n) && take(r, n, &b);
    if (ok && base && (ok = (path = malloc(strlen(base) + strlen(name) + 2)) != NULL)) {
        FILE *f;
        sprintf(path, "%s/%s", base, name);
        ok = (f = fopen(path, "wb")) != NULL;
        if (f) ok = (fwrite(b, 1, n, f) == n) & (fclose(f) == 0);
        free(path);
    }
    free(name);
    return ok;
}

static int decode(Parser *ps, const unsigned char *buf, size_t size, const char *base) {
    Rd r = { buf, buf + size }, tex;
    const unsigned char *b, *cam;
    uint32_t ver, flags, nm, nt, i, done = 0;
    Mesh **ms;
    if (!take(&r, 4, &b) || memcmp(b, "NVM1", 4) || !u32(&r, &ver) || ver != 1
            || !u32(&r, &flags) || !take(&r, 12, &cam) || !u32(&r, &nm)
            || nm > (uint64_t)(r.end - r.p) / 13 || !(ms = calloc(nm ? nm : 1, sizeof *ms)))
        return 0;
    while (done < nm && (ms[done] = mesh_read(&r)) != NULL) done++;
    if (done < nm || !u32(&r, &nt)) { meshes_free(ms, done); return 0; }
    tex = r;
    for (i = 0; i < nt; i++)
        if (!texture(&r, NULL)) { meshes_free(ms, nm); return 0; }
    if (r.p != r.end) { meshes_free(ms, nm); return 0; }
    for (i = 0; i < nt && base; i++)
        if (!texture(&tex, base)) { meshes_free(ms, nm); return 0; }
    meshes_free(ps->mesh, ps->nmesh);
    ps->mesh = ms;
    ps->nmesh = nm;
    ps->flags = flags;
    for (i = 0; i < 3; i++) {
        uint32_t v = le32(cam + 4 * i);
        memcpy(ps->cam + i, &v, 4);
    }
    return 1;
}

static unsigned char *read_all(const char *path, size_t *size) {
    FILE *f = fopen(path, "rb");
    struct stat st;
    unsigned char *buf = NULL;
    if (!f) return NULL;
    if (fstat(fileno(f), &st) == 0 && S_ISREG(st.st_mode) && (uint64_t)st.st_size < SIZE_MAX
            && (buf = malloc(st.st_size ? (size_t)st.st_size : 1)) != NULL
            && fread(buf, 1, (size_t)st.st_size, f) != (size_t)st.st_size) {
        free(buf);
        buf = NULL;
    }
    *size = buf ? (size_t)st.st_size : 0;
    fclose(f);
    return buf;
}

static jfloatArray floats(JNIEnv *env, const float *v, uint64_t n) {
    jfloatArray a = (*env)->NewFloatArray(env, (jsize)n);
    if (a && n) (*env)->SetFloatArrayRegion(env, a, 0, (jsize)n, v);
    return a;
}

JNIEXPORT jlong FN(NVMParser, ctor)(JNIEnv *env, jclass c) {
    return HANDLE(calloc(1, sizeof(Parser)));
}

JNIEXPORT jboolean FN(NVMParser, parse)(JNIEnv *env, jclass c, jlong self, jstring jpath,
                                        jstring jbase) {
    const char *path, *base = NULL;
    unsigned char *buf;
    size_t size;
    int ok = 0;
    if (!self || !jpath || !(path = (*env)->GetStringUTFChars(env, jpath, NULL))) return JNI_FALSE;
    if (!jbase || (base = (*env)->GetStringUTFChars(env, jbase, NULL)) != NULL) {
        if ((buf = read_all(path, &size)) != NULL) ok = decode(PARSER(self), buf, size, base);
        free(buf);
        if (base) (*env)->ReleaseStringUTFChars(env, jbase, base);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray FN(NVMParser, getMeshes)(JNIEnv *env, jclass c, jlong self) {
    Parser *ps = PARSER(self);
    uint32_t i, n = ps ? ps->nmesh : 0;
    jlongArray a = (*env)->NewLongArray(env, (jsize)n);
    if (!a) return NULL;
    for (i = 0; i < n; i++) {
        jlong h = HANDLE(ps->mesh[i]);
        (*env)->SetLongArrayRegion(env, a, (jsize)i, 1, &h);
    }
    if (ps) { free(ps->mesh); ps->mesh = NULL; ps->nmesh = 0; }
    return a;
}

JNIEXPORT void FN(NVMParser, release)(JNIEnv *env, jclass c, jlong self) {
    Parser *ps = PARSER(self);
    if (ps) { meshes_free(ps->mesh, ps->nmesh); free(ps); }
}

JNIEXPORT jfloatArray FN(NVMParser, getCameraPosition)(JNIEnv *env, jclass c, jlong self) {
    static const float zero[3];
    return floats(env, self ? PARSER(self)->cam : zero, 3);
}

JNIEXPORT jboolean FN(NVMParser, isVerticalStereo)(JNIEnv *env, jclass c, jlong self) {
    return self && (PARSER(self)->flags & 1) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FN(NVMParser, usePositionalTracking)(JNIEnv *env, jclass c, jlong self) {
    return self && (PARSER(self)->flags & 2) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong FN(NVMMeshData, ctor)(JNIEnv *env, jclass c) {
    return HANDLE(calloc(1, sizeof(Mesh)));
}

JNIEXPORT jstring FN(NVMMeshData, getName)(JNIEnv *env, jclass c, jlong self) {
    return self ? (*env)->NewStringUTF(env, MESH(self)->name ? MESH(self)->name : "") : NULL;
}

JNIEXPORT jfloatArray FN(NVMMeshData, getVertices)(JNIEnv *env, jclass c, jlong self) {
    return floats(env, self ? MESH(self)->pos : NULL, self ? 3ull * MESH(self)->nv : 0);
}

JNIEXPORT jfloatArray FN(NVMMeshData, getNormals)(JNIEnv *env, jclass c, jlong self) {
    return floats(env, self ? MESH(self)->nrm : NULL, self ? 3ull * MESH(self)->nv : 0);
}

JNIEXPORT jfloatArray FN(NVMMeshData, getTexCoords)(JNIEnv *env, jclass c, jlong self) {
    return floats(env, self ? MESH(self)->uv : NULL, self ? 2ull * MESH(self)->nv : 0);
}

JNIEXPORT jcharArray FN(NVMMeshData, getIndices)(JNIEnv *env, jclass c, jlong self) {
    uint32_t n = self ? MESH(self)->ni : 0;
    jcharArray a = (*env)->NewCharArray(env, (jsize)n);
    if (a && n) (*env)->SetCharArrayRegion(env, a, 0, (jsize)n, MESH(self)->idx);
    return a;
}

JNIEXPORT void FN(NVMMeshData, release)(JNIEnv *env, jclass c, jlong self) {
    mesh_free(MESH(self));
}
