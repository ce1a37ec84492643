/*
 * Stand-in for the AHCI SATA controller and the disks on its four ports (no hardware exists
 * here). A port holds a disk when ahci/port<N>/image exists in the unit folder; commands run
 * synchronously inside ExecuteFis against that raw image and leave the port registers and the
 * received-FIS area the way an HBA would. Reads are staged per port until ReceivedData.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <sys/stat.h>
#include "unit.h"

#define NPORTS 4
#define STAGE_MAX (2097152 + 4096)
#define CMD_RUN 0x8011u /* ST | FRE | CR */
#define BAD_CH(ch) ((ch) < 0 || (ch) >= NPORTS)
#define LOCK(ch) pthread_mutex_lock(&ports[ch].mu)
#define UNLOCK(ch) pthread_mutex_unlock(&ports[ch].mu)
#define JNI(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_DalmeTix_AHCI_Native_##name(JNIEnv *env, jclass cls, __VA_ARGS__)
enum { ST_OK = 0x50, ST_ERR = 0x51, ER_ABRT = 0x04, ER_IDNF = 0x10, ER_UNC = 0x40 };
/* 32-bit register indexes in the 128-byte port block */
enum { R_IS = 4, R_IE = 5, R_CMD = 6, R_TFD = 8, R_SIG = 9, R_SSTS = 10, R_SERR = 12, R_CI = 14 };

typedef struct {
    pthread_mutex_t mu;
    uint32_t reg[32];
    uint8_t rfis[256];
    int present;
    long staged, xfer;
    int sct_pending, sct_action, sct_func; /* last SCT command; pending = awaiting its data */
    uint64_t sct_lba;
} port_t;

static port_t ports[NPORTS] = {{.mu = PTHREAD_MUTEX_INITIALIZER}, {.mu = PTHREAD_MUTEX_INITIALIZER},
    {.mu = PTHREAD_MUTEX_INITIALIZER}, {.mu = PTHREAD_MUTEX_INITIALIZER}};
static uint8_t stage[NPORTS][STAGE_MAX];

/* One command being executed: decoded inputs and the registers of its completion. */
typedef struct {
    int ch;
    const uint8_t *f;
    uint8_t cmd, feat, dev, st, err, rdev;
    int ext, pio, in;
    uint64_t lba, count, rlba;
    unsigned rcount;
} cmd_t;

static void port_file(int ch, const char *name, char *out, size_t n)
{
    if (unit_path(out, n, "ahci/port%d/%s", ch, name) < 0)
        out[0] = 0;
}

static int port_flag(int ch, const char *name)
{
    char p[4096];
    port_file(ch, name, p, sizeof p);
    return unit_read_long(p, 1) != 0;
}

static void port_text(int ch, const char *name, char *buf, size_t n, const char *dflt)
{
    char p[4096];
    port_file(ch, name, p, sizeof p);
    if (unit_read_text(p, buf, n) <= 0)
        snprintf(buf, n, "%s", dflt);
}

static int open_image(int ch, uint64_t *sectors)
{
    char p[4096];
    struct stat sb;
    port_file(ch, "image", p, sizeof p);
    int fd = open(p, O_RDWR);
    if (fd < 0)
        fd = open(p, O_RDONLY);
    *sectors = (fd >= 0 && fstat(fd, &sb) == 0) ? (uint64_t) sb.st_size / 512 : 0;
    return fd;
}

/* Lowest listed bad LBA in [lba, lba + n), or lba + n when none; *total gets the list length. */
static uint64_t first_bad(int ch, uint64_t lba, uint64_t n, long *total)
{
    char p[4096], line[128];
    uint64_t best = lba + n;
    long cnt = 0;
    port_file(ch, "bad", p, sizeof p);
    FILE *f = fopen(p, "r");
    while (f != NULL && fgets(line, sizeof line, f) != NULL) {
        char *e;
        unsigned long long v = strtoull(line, &e, 10);
        if (e == line)
            continue;
        cnt++;
        if (v >= lba && v < best)
            best = v;
    }
    if (f != NULL)
        fclose(f);
    if (total != NULL)
        *total = cnt;
    return best;
}

static void mark_bad(int ch, uint64_t lba)
{
    char p[4096], line[48], last = '\n';
    if (first_bad(ch, lba, 1, NULL) == lba)
        return;
    port_file(ch, "bad", p, sizeof p);
    FILE *f = fopen(p, "r");
    if (f != NULL && fseek(f, -1, SEEK_END) == 0)
        last = (char) fgetc(f);
    if (f != NULL)
        fclose(f);
    snprintf(line, sizeof line, "%s%llu\n", last == '\n' ? "" : "\n", (unsigned long long) lba);
    unit_write_text(p, line, 1);
}

static uint32_t crc32(const uint8_t *d, size_t n)
{
    uint32_t c = 0xFFFFFFFFu;
    for (size_t i = 0; i < n; i++) {
        c ^= d[i];
        for (int k = 0; k < 8; k++)
            c = (c >> 1) ^ (0xEDB88320u & -(c & 1));
    }
    return ~c;
}

static void put16(uint8_t *b, unsigned v) { b[0] = (uint8_t) v; b[1] = (uint8_t) (v >> 8); }
static void put32(uint8_t *b, uint32_t v) { put16(b, v & 0xFFFF); put16(b + 2, v >> 16); }
static uint64_t get48(const uint8_t *b)
{
    return b[0] | (uint64_t) b[1] << 8 | (uint64_t) b[2] << 16 | (uint64_t) b[3] << 24 | (uint64_t) b[4] << 32
            | (uint64_t) b[5] << 40;
}

/* A 512-byte sector followed by 8 ECC bytes: its CRC-32 and the complement, little-endian. */
static void add_ecc(uint8_t *sector)
{
    uint32_t c = crc32(sector, 512);
    put32(sector + 512, c);
    put32(sector + 516, ~c);
}

static int fail(cmd_t *c, uint8_t err) { c->st = ST_ERR; c->err = err; return 0; }

/* Sets the completion LBA; 28-bit commands also carry bits 24-27 in the device nibble. */
static void set_lba(cmd_t *c, uint64_t lba)
{
    c->rlba = lba;
    if (!c->ext)
        c->rdev = (uint8_t) (0xE0 | ((lba >> 24) & 0x0F));
}

static int fail_at(cmd_t *c, uint8_t err, uint64_t lba) { set_lba(c, lba); return fail(c, err); }

/* Offers len staged bytes; the host sees at most the size it asked for. */
static int stage_done(port_t *p, long len, long size)
{
    p->staged = p->xfer = len < size ? len : size;
    return 0;
}

static void ata_string(uint16_t *w, int words, const char *s)
{
    size_t len = strlen(s);
    for (int i = 0; i < words * 2; i++) {
        uint8_t ch = (size_t) i < len ? (uint8_t) s[i] : ' ';
        w[i / 2] |= (i & 1) ? ch : (uint16_t) (ch << 8);
    }
}

static void identify(cmd_t *c, uint8_t *out, uint64_t total)
{
    uint16_t w[256] = {0};
    char model[64], serial[64], fw[64], dflt[64];
    int lba48 = port_flag(c->ch, "lba48"), sct = port_flag(c->ch, "sct");
    snprintf(dflt, sizeof dflt, "AHCI DISK %d", c->ch);
    port_text(c->ch, "model", model, sizeof model, dflt);
    snprintf(dflt, sizeof dflt, "AHCI%d-%llu", c->ch, (unsigned long long) total);
    port_text(c->ch, "serial", serial, sizeof serial, dflt);
    port_text(c->ch, "firmware", fw, sizeof fw, "1.0");
    uint64_t lba28 = total < 0x0FFFFFFF ? total : 0x0FFFFFFF;
    w[0] = 0x0040;
    ata_string(w + 10, 10, serial);
    ata_string(w + 23, 4, fw);
    ata_string(w + 27, 20, model);
    w[47] = 0x8010, w[49] = 0x0300, w[53] = 0x0006; /* LBA and DMA; words 64-70 and 88 valid */
    w[60] = (uint16_t) lba28, w[61] = (uint16_t) (lba28 >> 16);
    w[63] = 0x0007, w[64] = 0x0003, w[80] = 0x01F0, w[88] = 0x407F; /* MWDMA 2, PIO 4, ATA-8, UDMA 6 */
    w[82] = 0x4001, w[85] = 0x4001;                 /* SMART and NOP supported / enabled */
    w[83] = 0x4000 | (lba48 ? 0x0400 : 0), w[86] = lba48 ? 0x0400 : 0;
    w[84] = 0x4003, w[87] = 0x4003;                 /* SMART error logging and self-test */
    for (int i = 0; i < 4; i++)
        w[100 + i] = (uint16_t) (total >> (16 * i));
    w[206] = sct ? 0x0003 : 0;
    w[255] = 0x00A5;
    uint8_t sum = 0;
    for (int i = 0; i < 256; i++)
        put16(out + 2 * i, w[i]);
    for (int i = 0; i < 511; i++)
        sum += out[i];
    out[511] = (uint8_t) -sum;
}

/* Reads into buf (or verifies when buf is NULL) count sectors, stopping at a bad sector or the end. */
static void read_range(port_t *p, cmd_t *c, int fd, uint64_t total, uint8_t *buf, long maxbytes)
{
    uint64_t n = c->count;
    if (buf != NULL && n * 512 > (uint64_t) maxbytes)
        n = (uint64_t) maxbytes / 512;
    uint64_t end = c->lba + n, stop = first_bad(c->ch, c->lba, n, NULL);
    uint8_t err = ER_UNC;
    uint64_t edge = total > c->lba ? total : c->lba;
    if (total < end && edge < stop) {
        stop = edge;
        err = ER_IDNF;
    }
    long bytes = (long) (stop - c->lba) * 512;
    if (buf != NULL) {
        if (bytes > 0 && pread(fd, buf, bytes, (off_t) (c->lba * 512)) != bytes) {
            fail(c, ER_ABRT);
            return;
        }
        p->staged = p->xfer = bytes;
    }
    if (stop < end)
        fail_at(c, err, stop);
}

static void write_range(port_t *p, cmd_t *c, int fd, uint64_t total, const uint8_t *data, long size)
{
    long n = data == NULL ? 0 : size;
    if ((uint64_t) n > c->count * 512)
        n = (long) (c->count * 512);
    if (c->lba + c->count > total) {
        long room = total > c->lba ? (long) (total - c->lba) * 512 : 0;
        if (n > room)
            n = room;
        fail_at(c, ER_IDNF, total > c->lba ? total : c->lba);
    }
    if (n > 0 && pwrite(fd, data, n, (off_t) (c->lba * 512)) != n) {
        fail(c, ER_ABRT);
        return;
    }
    p->xfer = n;
}

static void smart_attr(uint8_t *b, int slot, uint8_t id, unsigned flags, uint64_t raw)
{
    uint8_t *a = b + 2 + 12 * slot;
    a[0] = id;
    put16(a + 1, flags);
    a[3] = a[4] = 100;
    for (int i = 0; i < 6; i++)
        a[5 + i] = (uint8_t) (raw >> (8 * i));
}

static int smart(port_t *p, cmd_t *c, int fd, uint64_t total, const uint8_t *data, long size)
{
    uint8_t *b = stage[c->ch], log = c->f[4];
    long cnt = c->f[12], n = cnt * 512 < size ? cnt * 512 : size;
    c->pio = 1;
    c->in = c->feat != 0xD6;
    if (c->f[5] != 0x4F || c->f[6] != 0xC2)
        return fail(c, ER_ABRT);
    if (c->feat == 0xD0) {
        long bad;
        first_bad(c->ch, 0, 0, &bad);
        memset(b, 0, 512);
        put16(b, 0x0010);
        smart_attr(b, 0, 5, 0x0033, 0);
        smart_attr(b, 1, 197, 0x0012, (uint64_t) bad);
        smart_attr(b, 2, 198, 0x0010, (uint64_t) bad);
        put16(b + 368, 0x0003);
        b[370] = 0x01;
        uint8_t sum = 0;
        for (int i = 0; i < 511; i++)
            sum += b[i];
        b[511] = (uint8_t) -sum;
        return stage_done(p, 512, size);
    }
    if ((c->feat != 0xD5 && c->feat != 0xD6) || (log != 0xE0 && log != 0xE1) || cnt == 0
            || !port_flag(c->ch, "sct"))
        return fail(c, ER_ABRT);
    if (c->feat == 0xD5 && log == 0xE0) { /* SCT status */
        long len = cnt * 512 < STAGE_MAX ? cnt * 512 : STAGE_MAX;
        memset(b, 0, len);
        put16(b, 3);
        put16(b + 2, 1);
        put16(b + 4, 1);
        put16(b + 14, p->sct_pending ? 0xFFFF : 0);
        put16(b + 16, (unsigned) p->sct_action);
        put16(b + 18, (unsigned) p->sct_func);
        for (int i = 0; i < 8; i++)
            b[40 + i] = (uint8_t) (p->sct_lba >> (8 * i));
        memset(b + 200, 0x80, 6); /* temperatures not available */
        return stage_done(p, len, size);
    }
    if (c->feat == 0xD6 && log == 0xE0) { /* SCT command */
        if (data == NULL || n < 10)
            return fail(c, ER_ABRT);
        p->xfer = n;
        p->sct_action = data[0] | data[1] << 8;
        p->sct_func = data[2] | data[3] << 8;
        p->sct_lba = get48(data + 4);
        p->sct_pending = p->sct_action == 1 && (p->sct_func == 1 || p->sct_func == 2)
                && p->sct_lba < total;
        return p->sct_pending ? 0 : fail(c, ER_ABRT);
    }
    if (!p->sct_pending) /* log 0xE1 needs a long-sector command waiting for its data */
        return fail(c, ER_ABRT);
    p->sct_pending = 0;
    if (c->feat == 0xD5) { /* read long: the sector, its ECC, zero padding */
        long len = cnt * 512 < STAGE_MAX ? cnt * 512 : STAGE_MAX;
        memset(b, 0, len < 520 ? 520 : len);
        if (pread(fd, b, 512, (off_t) (p->sct_lba * 512)) != 512)
            return fail_at(c, ER_IDNF, p->sct_lba);
        add_ecc(b);
        return stage_done(p, len, size);
    }
    if (data == NULL || n < 512 || pwrite(fd, data, 512, (off_t) (p->sct_lba * 512)) != 512)
        return fail(c, ER_ABRT);
    p->xfer = n;
    mark_bad(c->ch, p->sct_lba); /* written long: the sector no longer passes its ECC */
    return 0;
}

static int run(port_t *p, cmd_t *c, const uint8_t *data, long size)
{
    uint64_t total;
    uint8_t cmd = c->cmd;
    int fd = open_image(c->ch, &total);
    long maxread = size < STAGE_MAX ? size : STAGE_MAX;
    c->in = 1;
    c->pio = cmd == 0xEC || cmd == 0x20 || cmd == 0x24 || cmd == 0x30 || cmd == 0x34 || cmd == 0x22
            || cmd == 0x23;
    if (fd < 0)
        return fail(c, ER_ABRT);
    if (c->ext && !port_flag(c->ch, "lba48"))
        fail(c, ER_ABRT);
    else if (cmd == 0xEC) {
        identify(c, stage[c->ch], total);
        stage_done(p, 512, size);
    } else if (cmd == 0x20 || cmd == 0x24 || cmd == 0xC8 || cmd == 0x25)
        read_range(p, c, fd, total, stage[c->ch], maxread);
    else if (cmd == 0x40 || cmd == 0x42)
        read_range(p, c, fd, total, NULL, 0);
    else if (cmd == 0x30 || cmd == 0x34 || cmd == 0xCA || cmd == 0x35) {
        c->in = 0;
        write_range(p, c, fd, total, data, size);
    } else if (cmd == 0xF8 || cmd == 0x27) {
        uint64_t max = total > 0 ? total - 1 : 0, cap = cmd == 0xF8 ? 0x0FFFFFFF : 0xFFFFFFFFFFFFull;
        set_lba(c, max < cap ? max : cap);
    } else if (cmd == 0x22 || cmd == 0x23) {
        uint8_t *b = stage[c->ch];
        if (c->lba >= total || pread(fd, b, 512, (off_t) (c->lba * 512)) != 512)
            fail_at(c, ER_IDNF, c->lba);
        else {
            add_ecc(b);
            stage_done(p, 520, size);
        }
    } else if (cmd == 0xB0)
        smart(p, c, fd, total, data, size);
    else
        fail(c, ER_ABRT);
    close(fd);
    return 0;
}

/* A Device-to-Host register or PIO Setup FIS: type, flags, status, error and the registers. */
static void put_fis(uint8_t *d, uint8_t type, uint8_t flags, uint8_t st, uint8_t err, uint64_t lba,
        uint8_t dev, unsigned count)
{
    memset(d, 0, 20);
    d[0] = type, d[1] = flags, d[2] = st, d[3] = err, d[7] = dev;
    for (int i = 0; i < 3; i++) {
        d[4 + i] = (uint8_t) (lba >> (8 * i));
        d[8 + i] = (uint8_t) (lba >> (24 + 8 * i));
    }
    put16(d + 12, count);
}

/* Completion: the D2H FIS (and PIO Setup FIS for PIO data), task file, interrupt status, CI. */
static void finish(port_t *p, cmd_t *c)
{
    uint8_t *s = p->rfis + 0x20;
    put_fis(p->rfis + 0x40, 0x34, 0x40, c->st, c->err, c->rlba, c->rdev, c->rcount);
    p->reg[R_IS] |= 1;
    if (c->pio && p->xfer > 0) {
        put_fis(s, 0x5F, c->in ? 0x20 : 0, 0x58, c->err, c->rlba, c->rdev, c->rcount);
        s[15] = c->st; /* E_Status: the status once the data has moved */
        put16(s + 16, (unsigned) (p->xfer > 520 ? 512 : p->xfer));
        p->reg[R_IS] |= 2;
    }
    if (c->st & 1)
        p->reg[R_IS] |= 1u << 30;
    p->reg[R_TFD] = c->st | (uint32_t) c->err << 8;
    p->reg[R_CI] = 0;
}

/* Runs one Register H2D FIS; data is the outgoing data (already offset) or NULL. */
static int exec_fis(int ch, const uint8_t *f, int dir, const uint8_t *data, long size)
{
    if (BAD_CH(ch) || f == NULL || f[0] != 0x27 || !(f[1] & 0x80) || size < 0)
        return -1;
    port_t *p = &ports[ch];
    LOCK(ch);
    p->reg[R_IS] = 0;
    p->reg[R_CI] = 1;
    p->staged = p->xfer = 0;
    int started = p->reg[R_CMD] & 1;
    if (started && p->present) { /* with no disk nothing completes: CI stays set, status 0x7F */
        cmd_t c = {.ch = ch, .f = f, .cmd = f[2], .feat = f[3], .dev = f[7], .st = ST_OK, .rdev = f[7]};
        uint8_t k = c.cmd;
        c.ext = k == 0x24 || k == 0x25 || k == 0x27 || k == 0x34 || k == 0x35 || k == 0x42;
        c.rlba = get48((const uint8_t[]) {f[4], f[5], f[6], f[8], f[9], f[10]});
        c.rcount = f[12] | f[13] << 8;
        if (c.ext) {
            c.lba = c.rlba;
            c.count = c.rcount ? c.rcount : 65536;
        } else {
            c.lba = (c.rlba & 0xFFFFFF) | (uint64_t) (c.dev & 0x0F) << 24;
            c.count = f[12] ? f[12] : 256;
        }
        run(p, &c, dir == 1 ? data : NULL, size);
        finish(p, &c);
    }
    UNLOCK(ch);
    return started ? 0 : -2;
}

/* Power-on or COMRESET: presence is checked again and a present disk sends its signature. */
static void port_reset(int ch)
{
    port_t *p = &ports[ch];
    char path[4096];
    port_file(ch, "image", path, sizeof path);
    LOCK(ch);
    p->present = path[0] != 0 && unit_exists(path);
    p->reg[R_CI] = p->reg[R_IS] = p->reg[R_SERR] = 0;
    p->staged = p->xfer = p->sct_pending = 0;
    memset(p->rfis, 0, sizeof p->rfis);
    p->reg[R_SSTS] = p->present ? 0x123 : 0;
    p->reg[R_SIG] = p->present ? 0x00000101 : 0xFFFFFFFFu;
    p->reg[R_TFD] = p->present ? ST_OK | 0x01 << 8 : 0x7F | 0xFF << 8;
    if (p->present) /* the ATA signature: count 1, LBA 1 */
        put_fis(p->rfis + 0x40, 0x34, 0, ST_OK, 0x01, 1, 0, 1);
    UNLOCK(ch);
}

static int engine(int ch, int on)
{
    if (BAD_CH(ch))
        return -1;
    LOCK(ch);
    ports[ch].reg[R_CMD] = on ? ports[ch].reg[R_CMD] | CMD_RUN : ports[ch].reg[R_CMD] & ~CMD_RUN;
    if (!on) /* clearing ST also clears the issued commands, as on an HBA */
        ports[ch].reg[R_CI] = 0;
    UNLOCK(ch);
    return 0;
}

static uint8_t *direct(JNIEnv *env, jobject buf, jlong *cap)
{
    if (buf == NULL)
        return NULL;
    *cap = (*env)->GetDirectBufferCapacity(env, buf);
    return (*env)->GetDirectBufferAddress(env, buf);
}

JNI(jint, MapController, jlong base)
{
    char root[4096];
    if (unit_path(root, sizeof root, "") < 0)
        return -1;
    for (int ch = 0; ch < NPORTS; ch++) {
        LOCK(ch);
        memset(ports[ch].reg, 0, sizeof ports[ch].reg); /* engines stopped, interrupts off */
        UNLOCK(ch);
        port_reset(ch);
    }
    return 0;
}

JNI(jint, UnmapController, jlong base) { return 0; }

JNI(jint, StartCommandEngine, jint ch) { return engine(ch, 1); }

JNI(jint, StopCommandEngine, jint ch) { return engine(ch, 0); }

JNI(void, HardReset, jint ch)
{
    if (!BAD_CH(ch))
        port_reset(ch);
}

JNI(void, UpdatePortState, jint ch, jobject buf)
{
    jlong cap = 0;
    uint8_t *a = direct(env, buf, &cap);
    if (a == NULL || cap < 128 || BAD_CH(ch))
        return;
    LOCK(ch);
    for (int i = 0; i < 32; i++)
        put32(a + 4 * i, ports[ch].reg[i]);
    UNLOCK(ch);
}

/* The Java caller passes (port, H2D FIS, 0 read or no data / 1 write, buffer, offset, size). */
JNI(jint, ExecuteFis, jint ch, jbyteArray fis, jbyte dir, jobject buf, jlong off, jint size)
{
    uint8_t f[20], *data = NULL;
    jlong cap = 0;
    if (fis == NULL || (*env)->GetArrayLength(env, fis) < 20 || off < 0 || size < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, fis, 0, 20, (jbyte *) f);
    if (dir == 1 && size > 0) {
        data = direct(env, buf, &cap);
        if (data == NULL || off + size > cap)
            return -1;
        data += off;
    }
    return exec_fis(ch, f, dir, data, size);
}

JNI(void, ReceiveFisWithData, jint ch, jobject buf)
{
    jlong cap = 0;
    uint8_t *a = direct(env, buf, &cap);
    if (a == NULL || cap < 256 || BAD_CH(ch))
        return;
    LOCK(ch);
    memcpy(a, ports[ch].rfis, 256);
    UNLOCK(ch);
}

/* Copies the data staged by the last read to buffer + offset; returns the byte count. */
JNI(jint, ReceivedData, jint ch, jobject buf, jlong off, jint size)
{
    jlong cap = 0;
    uint8_t *a = direct(env, buf, &cap);
    if (a == NULL || BAD_CH(ch) || off < 0 || size < 0)
        return -1;
    LOCK(ch);
    jlong n = size < ports[ch].staged ? size : ports[ch].staged;
    if (off + n > cap)
        n = cap > off ? cap - off : 0;
    memcpy(a + off, stage[ch], (size_t) n);
    UNLOCK(ch);
    return (jint) n;
}

JNI(jint, LastTransferredByteCount, jint ch) { return BAD_CH(ch) ? 0 : (jint) ports[ch].xfer; }

JNI(void, SwitchPortInterrupts, jint ch, jboolean on)
{
    if (BAD_CH(ch))
        return;
    LOCK(ch);
    ports[ch].reg[R_IE] = on ? 0x7DC000FFu : 0;
    UNLOCK(ch);
}
