/*
 * Stand-in for libandroidnpk2, the native library behind kr.co.sysavan.android_npk2.NPK and SSNPK
 * (reading NPK content packages). It reads packages of its own simple layout, as written by the
 * packer kr.co.sysavan.android_npk2.NpkPacker (stubs/java). Built by the Maven build with gcc into
 * target/native (see pom.xml).
 *
 * Layout (integers little-endian):
 *   offset  size  field
 *   0       4     magic "NPK2"
 *   4       16    keys k1..k4 (4 x int32): NPK.openNPKPackage opens the package only with these keys
 *   20      8     project id, package id (2 x int32): SSNPK.openNPKPackage opens it only with these
 *   28      4     entry count n (uint32)
 *   32            n entries: path length (uint16), path (UTF-8, no terminator),
 *                 data offset from the start of the file (uint32), data size (uint32)
 *   ...           the entries' data
 *
 * A package still downloading may hold less data than its table names: getEntityReadySize tells
 * how much of an entry is on disk, and readEntity reads no further.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define HEADER_SIZE 32

struct package;

struct entity {
    struct package *pkg;
    char *path;
    uint32_t offset;
    uint32_t size;
};

struct package {
    int fd;
    uint32_t count;
    struct entity *entities;
    char *names;
};

static uint32_t u32(const unsigned char *p) {
    return (uint32_t) p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24;
}

static int read_fully(int fd, void *buf, size_t len, off_t pos) {
    size_t done = 0;
    while (done < len) {
        ssize_t n = pread(fd, (char *) buf + done, len - done, pos + done);
        if (n <= 0) return -1;
        done += n;
    }
    return 0;
}

static void free_package(struct package *pkg) {
    if (pkg->fd >= 0) close(pkg->fd);
    free(pkg->entities);
    free(pkg->names);
    free(pkg);
}

/* Opens the package when its header holds the given 4 values at `field` (4: keys, 20: ids). */
static jlong open_package(JNIEnv *env, jstring jpath, int field, const int32_t *want, int nwant) {
    if (jpath == NULL) return 0;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return 0;
    int fd = open(path, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (fd < 0) return 0;

    struct package *pkg = calloc(1, sizeof *pkg);
    pkg->fd = fd;
    unsigned char header[HEADER_SIZE];
    struct stat st;
    if (fstat(fd, &st) != 0 || read_fully(fd, header, HEADER_SIZE, 0) != 0 || memcmp(header, "NPK2", 4) != 0)
        goto fail;
    for (int i = 0; i < nwant; i++)
        if ((int32_t) u32(header + field + 4 * i) != want[i]) goto fail;

    pkg->count = u32(header + 28);
    /* each entry takes at least 10 bytes of the table */
    if (pkg->count > (uint64_t) (st.st_size - HEADER_SIZE) / 10) goto fail;
    pkg->entities = calloc(pkg->count ? pkg->count : 1, sizeof *pkg->entities);
    size_t table_size = 0;
    off_t pos = HEADER_SIZE;
    unsigned char buf[8];
    /* first pass: path lengths, to size one buffer for all paths */
    for (uint32_t i = 0; i < pkg->count; i++) {
        if (read_fully(fd, buf, 2, pos) != 0) goto fail;
        uint32_t len = buf[0] | buf[1] << 8;
        table_size += len + 1;
        pos += 2 + len + 8;
    }
    pkg->names = malloc(table_size ? table_size : 1);
    char *name = pkg->names;
    pos = HEADER_SIZE;
    for (uint32_t i = 0; i < pkg->count; i++) {
        struct entity *e = &pkg->entities[i];
        if (read_fully(fd, buf, 2, pos) != 0) goto fail;
        uint32_t len = buf[0] | buf[1] << 8;
        if (read_fully(fd, name, len, pos + 2) != 0 || read_fully(fd, buf, 8, pos + 2 + len) != 0) goto fail;
        name[len] = 0;
        e->pkg = pkg;
        e->path = name;
        e->offset = u32(buf);
        e->size = u32(buf + 4);
        if (e->size > INT32_MAX || (uint64_t) e->offset + e->size > INT32_MAX) goto fail;
        name += len + 1;
        pos += 2 + len + 8;
    }
    return (jlong) (intptr_t) pkg;

fail:
    free_package(pkg);
    return 0;
}

JNIEXPORT jlong JNICALL Java_kr_co_sysavan_android_1npk2_NPK_openNPKPackage(
        JNIEnv *env, jclass cls, jstring path, jint k1, jint k2, jint k3, jint k4) {
    int32_t keys[4] = {k1, k2, k3, k4};
    return open_package(env, path, 4, keys, 4);
}

JNIEXPORT jlong JNICALL Java_kr_co_sysavan_android_1npk2_SSNPK_openNPKPackage(
        JNIEnv *env, jclass cls, jstring path, jint projid, jint pkgid) {
    int32_t ids[2] = {projid, pkgid};
    return open_package(env, path, 20, ids, 2);
}

JNIEXPORT jlong JNICALL Java_kr_co_sysavan_android_1npk2_NPK_getEntity(
        JNIEnv *env, jclass cls, jlong handle, jstring jpath) {
    struct package *pkg = (struct package *) (intptr_t) handle;
    if (pkg == NULL || jpath == NULL) return 0;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return 0;
    jlong found = 0;
    for (uint32_t i = 0; i < pkg->count && !found; i++)
        if (strcmp(pkg->entities[i].path, path) == 0) found = (jlong) (intptr_t) &pkg->entities[i];
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return found;
}

JNIEXPORT jint JNICALL Java_kr_co_sysavan_android_1npk2_NPK_getEntitySize(JNIEnv *env, jclass cls, jlong handle) {
    struct entity *e = (struct entity *) (intptr_t) handle;
    return e == NULL ? -1 : (jint) e->size;
}

JNIEXPORT jint JNICALL Java_kr_co_sysavan_android_1npk2_NPK_getEntityOffsetInPackage(
        JNIEnv *env, jclass cls, jlong handle) {
    struct entity *e = (struct entity *) (intptr_t) handle;
    return e == NULL ? -1 : (jint) e->offset;
}

/* The bytes of the entity that are on disk now. */
static jint ready_size(struct entity *e) {
    struct stat st;
    if (fstat(e->pkg->fd, &st) != 0) return -1;
    if (st.st_size <= e->offset) return 0;
    return (jint) (st.st_size - e->offset < e->size ? st.st_size - e->offset : e->size);
}

JNIEXPORT jint JNICALL Java_kr_co_sysavan_android_1npk2_NPK_getEntityReadySize(
        JNIEnv *env, jclass cls, jlong handle) {
    struct entity *e = (struct entity *) (intptr_t) handle;
    return e == NULL ? -1 : ready_size(e);
}

/* Copies up to `size` bytes of the entity, from position `offset` in it, to the start of `out`.
 * Returns the number of bytes copied (0 at the end of the entity), or -1. */
JNIEXPORT jint JNICALL Java_kr_co_sysavan_android_1npk2_NPK_readEntity(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray out, jint offset, jint size) {
    struct entity *e = (struct entity *) (intptr_t) handle;
    if (e == NULL || out == NULL || offset < 0 || size < 0) return -1;
    jint ready = ready_size(e);
    if (ready < 0) return -1;
    jint len = (*env)->GetArrayLength(env, out);
    if (size > len) size = len;
    if (offset >= ready || size == 0) return 0;
    if (size > ready - offset) size = ready - offset;
    void *buf = malloc(size);
    if (buf == NULL) return -1;
    jint result = -1;
    if (read_fully(e->pkg->fd, buf, size, (off_t) e->offset + offset) == 0) {
        (*env)->SetByteArrayRegion(env, out, 0, size, buf);
        result = size;
    }
    free(buf);
    return result;
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_android_1npk2_NPK_closeNPKPackage(JNIEnv *env, jclass cls, jlong handle) {
    struct package *pkg = (struct package *) (intptr_t) handle;
    if (pkg != NULL) free_package(pkg);
}
