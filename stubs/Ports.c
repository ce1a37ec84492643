/*
 * Stand-in for the kernel's SCSI generic block devices /dev/sd<letters> (USB disks and flashes, SAS
 * disks, ATA disks behind a SAT layer); no such devices exist here. Each device is a raw image of
 * 512-byte sectors in the unit folder ($DALMETIX_UNIT/scsi/sd<letters>/image) and the commands
 * are executed on it the way the device would, with the SG_IO header filled as Linux fills it.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <time.h>
#include <sys/stat.h>
#include <scsi/sg.h>
#include "unit.h"

#define MAXDEV 64
#define SECT 512

struct dev {
    char name[32];          /* "sd<letters>" */
    int used, open, stopped;
    unsigned char sense[18];
    int has_sense;
    int ata_valid;          /* the last pass-through reached the ATA device */
    unsigned char ata_status, ata_error;
    uint64_t ata_lba;       /* LBA register of the last ATA command (e.g. native max address) */
};

/* Outcome of one command as the host adapter would see it. */
struct xres {
    int gone;               /* image missing or bad handle */
    int status;             /* SCSI status: 0 GOOD, 2 CHECK CONDITION */
    int key;                /* sense key when CHECK CONDITION */
    unsigned done;          /* bytes actually transferred */
};

static struct dev devs[MAXDEV];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------- helpers ---------- */

static int name_of(const char *path, char *out, size_t n)
{
    if (path == NULL || strncmp(path, "/dev/sd", 7) != 0 || path[7] == 0 || strlen(path + 5) >= n)
        return -1;
    for (const char *p = path + 7; *p; p++)
        if (*p < 'a' || *p > 'z')
            return -1;
    strcpy(out, path + 5);
    return 0;
}

static int dev_file(const struct dev *d, const char *file, char *out, size_t n)
{
    return unit_path(out, n, "scsi/%s/%s", d->name, file);
}

static int image_exists(const char *name)
{
    char p[4096];
    return unit_path(p, sizeof p, "scsi/%s/image", name) == 0 && unit_exists(p);
}

static int dev_flag(const struct dev *d, const char *file)
{
    char p[4096];
    return dev_file(d, file, p, sizeof p) == 0 && unit_read_long(p, 0) == 1;
}

/* Reads a text attribute of the device (an empty file gives ""), or gives dflt without one. */
static void dev_text(const struct dev *d, const char *file, const char *dflt, char *out, size_t n)
{
    char p[4096];
    if (dev_file(d, file, p, sizeof p) != 0 || unit_read_text(p, out, n) < 0)
        snprintf(out, n, "%s", dflt);
}

static void default_serial(const struct dev *d, uint64_t sectors, char *out, size_t n)
{
    char up[32];
    size_t i;
    for (i = 0; d->name[i] && i < sizeof up - 1; i++)
        up[i] = (d->name[i] >= 'a' && d->name[i] <= 'z') ? d->name[i] - 32 : d->name[i];
    up[i] = 0;
    snprintf(out, n, "%s-%llu", up, (unsigned long long) sectors);
}

/* First unreadable LBA in [lba, lba+n) from the "bad" file, or lba+n when there is none. */
static uint64_t first_bad(const struct dev *d, uint64_t lba, uint64_t n)
{
    char p[4096], line[64];
    uint64_t first = lba + n;
    if (dev_file(d, "bad", p, sizeof p) != 0)
        return first;
    FILE *f = fopen(p, "r");
    if (f == NULL)
        return first;
    while (fgets(line, sizeof line, f)) {
        char *end;
        unsigned long long v = strtoull(line, &end, 10);
        if (end != line && v >= lba && v < first)
            first = v;
    }
    fclose(f);
    return first;
}

/* The table entry of a device, made on first use (state outlives CloseDevice). */
static struct dev *find_dev(const char *name)
{
    struct dev *free_slot = NULL;
    for (int i = 0; i < MAXDEV; i++) {
        if (devs[i].used && strcmp(devs[i].name, name) == 0)
            return &devs[i];
        if (!devs[i].used && free_slot == NULL)
            free_slot = &devs[i];
    }
    if (free_slot == NULL)
        return NULL;
    memset(free_slot, 0, sizeof *free_slot);
    free_slot->used = 1;
    snprintf(free_slot->name, sizeof free_slot->name, "%s", name);
    return free_slot;
}

static void put_be(unsigned char *p, uint64_t v, int n)
{
    for (int i = n - 1; i >= 0; i--, v >>= 8)
        p[i] = (unsigned char) v;
}

static uint64_t get_be(const unsigned char *p, int n)
{
    uint64_t v = 0;
    for (int i = 0; i < n; i++)
        v = (v << 8) | p[i];
    return v;
}

static void pad(unsigned char *dst, const char *s, size_t n)
{
    size_t l = strlen(s);
    memset(dst, ' ', n);
    memcpy(dst, s, l < n ? l : n);
}

/* Stores fixed-format sense data for REQUEST SENSE. */
static void set_sense(struct dev *d, int key, int asc, int ascq, int info_valid, uint64_t info)
{
    memset(d->sense, 0, sizeof d->sense);
    d->sense[0] = 0x70 | (info_valid ? 0x80 : 0);
    d->sense[2] = key & 0x0f;
    put_be(d->sense + 3, info, 4);
    d->sense[7] = 10;
    d->sense[12] = asc;
    d->sense[13] = ascq;
    d->has_sense = 1;
}

/* Stores the sense data and gives CHECK CONDITION. */
static int check(struct dev *d, struct xres *r, int key, int asc, int ascq, int info_valid, uint64_t info)
{
    set_sense(d, key, asc, ascq, info_valid, info);
    r->status = 2;
    r->key = key;
    return 2;
}

static void give(struct xres *r, unsigned char *data, unsigned size, const void *src, unsigned len)
{
    unsigned n = len < size ? len : size;
    if (data != NULL && n > 0)
        memcpy(data, src, n);
    r->done = n;
}

/* Reads n sectors into data, stopping at the first unreadable one; gives the count read. */
static uint64_t read_sectors(const struct dev *d, int fd, uint64_t lba, uint64_t n, unsigned char *data)
{
    uint64_t good = first_bad(d, lba, n) - lba;
    if (good > 0 && pread(fd, data, good * SECT, (off_t) (lba * SECT)) != (ssize_t) (good * SECT))
        return 0;
    return good;
}

/* ---------- ATA device behind the SAT layer ---------- */

static void ata_string(uint16_t *w, int first, int words, const char *s)
{
    unsigned char tmp[80];
    pad(tmp, s, words * 2);
    for (int i = 0; i < words; i++)
        w[first + i] = (uint16_t) (tmp[2 * i] << 8 | tmp[2 * i + 1]);
}

static void ata_identify(const struct dev *d, uint64_t sectors, unsigned char *out)
{
    uint16_t w[256];
    char model[64], serial[32], fw[16], dflt[64];
    memset(w, 0, sizeof w);
    default_serial(d, sectors, dflt, sizeof dflt);
    dev_text(d, "serial", dflt, serial, sizeof serial);
    dev_text(d, "firmware", "1.0", fw, sizeof fw);
    snprintf(dflt, sizeof dflt, "STANDIN ATA %s", d->name);
    dev_text(d, "model", dflt, model, sizeof model);
    ata_string(w, 10, 10, serial);
    ata_string(w, 23, 4, fw);
    ata_string(w, 27, 20, model);
    uint64_t lba28 = sectors > 0x0FFFFFFF ? 0x0FFFFFFF : sectors;
    w[0] = 0x0040; w[1] = 16383; w[3] = 16; w[6] = 63; w[47] = 0x8010; w[49] = 0x0300; w[53] = 0x0006;
    w[60] = (uint16_t) lba28; w[61] = (uint16_t) (lba28 >> 16);
    w[80] = 0x00F0; w[82] = 0x4000; w[83] = 0x4400; w[84] = 0x4000; /* 83/86 bit 10: 48-bit */
    w[86] = 0x0400; w[87] = 0x4000; w[88] = 0x007F;
    for (int i = 0; i < 4; i++)
        w[100 + i] = (uint16_t) (sectors >> (16 * i));
    w[128] = 0; /* security: not supported, not locked */
    w[255] = 0x00A5;
    for (int i = 0; i < 256; i++) {
        out[2 * i] = (unsigned char) w[i];
        out[2 * i + 1] = (unsigned char) (w[i] >> 8);
    }
    unsigned sum = 0;
    for (int i = 0; i < 511; i++)
        sum += out[i];
    out[511] = (unsigned char) (-sum);
}

/* Runs one ATA command; sets the ATA status/error and the SCSI outcome. */
static int ata_exec(struct dev *d, int fd, uint64_t sectors, int cmd, uint64_t lba, unsigned count,
                    unsigned char *data, unsigned size, struct xres *r)
{
    int is_ext = (cmd == 0x24 || cmd == 0x25 || cmd == 0x34 || cmd == 0x35 || cmd == 0x42 || cmd == 0x27);
    int is_read = (cmd == 0x20 || cmd == 0x24 || cmd == 0xC8 || cmd == 0x25);
    int is_write = (cmd == 0x30 || cmd == 0x34 || cmd == 0xCA || cmd == 0x35);
    int is_verify = (cmd == 0x40 || cmd == 0x42);
    uint64_t n = count ? count : (is_ext ? 65536 : 256);
    d->ata_valid = 1;
    d->ata_status = 0x50;
    d->ata_error = 0;
    d->ata_lba = lba;
    if (cmd == 0xEC) {
        unsigned char id[SECT];
        if (size < SECT)
            goto abort;
        ata_identify(d, sectors, id);
        give(r, data, size, id, SECT);
        return 0;
    }
    if (cmd == 0xF8 || cmd == 0x27) {
        uint64_t max = sectors ? sectors - 1 : 0;
        d->ata_lba = (cmd == 0xF8 && max > 0x0FFFFFFF) ? 0x0FFFFFFF : max;
        return 0;
    }
    if (cmd == 0xE7 || cmd == 0xEA)
        return 0;
    if (!is_read && !is_write && !is_verify)
        goto abort;
    if (lba + n > sectors) {
        d->ata_status = 0x51;
        d->ata_error = 0x10; /* IDNF */
        return check(d, r, 5, 0x21, 0, 0, 0);
    }
    if ((is_read || is_write) && (data == NULL || size < n * SECT))
        goto abort;
    if (is_write) {
        if (pwrite(fd, data, n * SECT, (off_t) (lba * SECT)) != (ssize_t) (n * SECT)) {
            d->ata_status = 0x51;
            d->ata_error = 0x40;
            return check(d, r, 3, 0x0C, 0, 1, lba);
        }
        r->done = n * SECT;
        return 0;
    }
    uint64_t good = is_read ? read_sectors(d, fd, lba, n, data) : first_bad(d, lba, n) - lba;
    if (is_read)
        r->done = good * SECT;
    if (good < n) {
        d->ata_status = 0x51;
        d->ata_error = 0x40; /* UNC */
        d->ata_lba = lba + good;
        return check(d, r, 3, 0x11, 0, 1, lba + good);
    }
    return 0;
abort:
    d->ata_status = 0x51;
    d->ata_error = 0x04; /* ABRT */
    return check(d, r, 0x0B, 0, 0, 0, 0);
}

/* ---------- SCSI executor ---------- */

static int media_ready(struct dev *d, struct xres *r)
{
    if (d->stopped)
        return check(d, r, 2, 0x04, 0x02, 0, 0);
    return 0;
}

/* Executes one command block on the device; the caller holds the lock. */
static void scsi_exec(struct dev *d, const unsigned char *cdb, unsigned char *data, unsigned size, struct xres *r)
{
    char p[4096];
    unsigned char buf[64];
    memset(r, 0, sizeof *r);
    d->ata_valid = 0;
    if (dev_file(d, "image", p, sizeof p) != 0) {
        r->gone = 1;
        return;
    }
    int fd = open(p, O_RDWR);
    if (fd < 0)
        fd = open(p, O_RDONLY);
    struct stat st;
    if (fd < 0 || fstat(fd, &st) != 0) {
        if (fd >= 0)
            close(fd);
        r->gone = 1;
        return;
    }
    uint64_t sectors = (uint64_t) st.st_size / SECT;
    int ata = dev_flag(d, "ata");
    int op = cdb[0];
    uint64_t lba = 0, n = 0;

    switch (op) {
    case 0x00: /* TEST UNIT READY */
        media_ready(d, r);
        break;
    case 0x1B: /* START STOP UNIT */
        d->stopped = !(cdb[4] & 1);
        break;
    case 0x03: /* REQUEST SENSE */
        if (!d->has_sense)
            set_sense(d, d->stopped ? 2 : 0, d->stopped ? 0x04 : 0, d->stopped ? 0x02 : 0, 0, 0);
        give(r, data, size < cdb[4] ? size : cdb[4], d->sense, 18);
        d->has_sense = 0;
        break;
    case 0x12: { /* INQUIRY */
        char s[64], dflt[64], model[64];
        unsigned alloc = (unsigned) get_be(cdb + 3, 2);
        unsigned lim = size < alloc ? size : alloc;
        memset(buf, 0, sizeof buf);
        default_serial(d, sectors, dflt, sizeof dflt);
        if (cdb[1] & 1) {
            if (cdb[2] == 0x00) {
                buf[3] = 2;
                buf[4] = 0x00;
                buf[5] = 0x80;
                give(r, data, lim, buf, 6);
            } else if (cdb[2] == 0x80) {
                dev_text(d, "serial", dflt, s, sizeof s);
                size_t l = strlen(s) > 40 ? 40 : strlen(s);
                buf[1] = 0x80;
                buf[3] = (unsigned char) l;
                memcpy(buf + 4, s, l);
                give(r, data, lim, buf, 4 + (unsigned) l);
            } else
                check(d, r, 5, 0x24, 0, 0, 0);
            break;
        }
        if (cdb[2] != 0) {
            check(d, r, 5, 0x24, 0, 0, 0);
            break;
        }
        buf[1] = dev_flag(d, "removable") ? 0x80 : 0;
        buf[2] = 5;
        buf[3] = 2;
        buf[4] = 31;
        if (ata) {
            pad(buf + 8, "ATA", 8);
            snprintf(dflt, sizeof dflt, "STANDIN ATA %s", d->name);
            dev_text(d, "model", dflt, model, sizeof model);
            dev_text(d, "product", model, s, sizeof s);
        } else {
            dev_text(d, "vendor", "STANDIN", s, sizeof s);
            pad(buf + 8, s, 8);
            snprintf(dflt, sizeof dflt, "DISK %s", d->name);
            dev_text(d, "product", dflt, s, sizeof s);
        }
        pad(buf + 16, s, 16);
        dev_text(d, "revision", "1.0", s, sizeof s);
        pad(buf + 32, s, 4);
        give(r, data, lim, buf, 36);
        break;
    }
    case 0x25: /* READ CAPACITY(10) */
        if (media_ready(d, r))
            break;
        memset(buf, 0, 8);
        put_be(buf, sectors == 0 ? 0 : (sectors - 1 > 0xFFFFFFFFull ? 0xFFFFFFFFull : sectors - 1), 4);
        put_be(buf + 4, SECT, 4);
        give(r, data, size, buf, 8);
        break;
    case 0x9E: /* SERVICE ACTION IN(16) */
        if ((cdb[1] & 0x1f) != 0x10) {
            check(d, r, 5, 0x24, 0, 0, 0);
            break;
        }
        if (media_ready(d, r))
            break;
        memset(buf, 0, 32);
        put_be(buf, sectors ? sectors - 1 : 0, 8);
        put_be(buf + 8, SECT, 4);
        n = get_be(cdb + 10, 4);
        give(r, data, size < n ? size : (unsigned) n, buf, 32);
        break;
    case 0x28: case 0x2A: case 0x2F: /* READ/WRITE/VERIFY(10) */
    case 0x88: case 0x8A: case 0x8F: /* READ/WRITE/VERIFY(16) */
        if (op & 0x80) {
            lba = get_be(cdb + 2, 8);
            n = get_be(cdb + 10, 4);
        } else {
            lba = get_be(cdb + 2, 4);
            n = get_be(cdb + 7, 2);
        }
        if (media_ready(d, r))
            break;
        if (lba > sectors || n > sectors - lba) {
            check(d, r, 5, 0x21, 0, 0, 0);
            break;
        }
        if ((op & 0x0f) != 0x0f && (data == NULL ? 0 : size) < n * SECT) {
            check(d, r, 5, 0x24, 0, 0, 0);
            break;
        }
        if ((op & 0x0f) == 0x0a) {
            if (n > 0 && pwrite(fd, data, n * SECT, (off_t) (lba * SECT)) != (ssize_t) (n * SECT)) {
                check(d, r, errno == EBADF ? 7 : 3, errno == EBADF ? 0x27 : 0x0C, 0, 1, lba);
                break;
            }
            r->done = n * SECT;
        } else {
            uint64_t good = (op & 0x0f) == 0x08 ? read_sectors(d, fd, lba, n, data) : first_bad(d, lba, n) - lba;
            if ((op & 0x0f) == 0x08)
                r->done = good * SECT;
            if (good < n)
                check(d, r, 3, 0x11, 0, 1, lba + good);
        }
        break;
    case 0x85: case 0xA1: { /* ATA PASS-THROUGH(16) and (12) */
        if (!ata) {
            check(d, r, 5, 0x20, 0, 0, 0);
            break;
        }
        if (media_ready(d, r))
            break;
        int ext = 0, cmd;
        unsigned count;
        if (op == 0x85) {
            ext = cdb[1] & 1;
            count = cdb[6] | (ext ? cdb[5] << 8 : 0);
            lba = cdb[8] | (uint64_t) cdb[10] << 8 | (uint64_t) cdb[12] << 16;
            if (ext)
                lba |= (uint64_t) cdb[7] << 24 | (uint64_t) cdb[9] << 32 | (uint64_t) cdb[11] << 40;
            else
                lba |= (uint64_t) (cdb[13] & 0x0f) << 24;
            cmd = cdb[14];
        } else {
            count = cdb[4];
            lba = cdb[5] | (uint64_t) cdb[6] << 8 | (uint64_t) cdb[7] << 16 | (uint64_t) (cdb[8] & 0x0f) << 24;
            cmd = cdb[9];
        }
        ata_exec(d, fd, sectors, cmd, lba, count, data, data ? size : 0, r);
        break;
    }
    default:
        check(d, r, 5, 0x20, 0, 0, 0);
    }
    close(fd);
}

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Runs a command on an open handle; fills the SG_IO header. Returns the device or NULL. */
static struct dev *exec_handle(int h, const unsigned char *cdb, int cdb_len, int dir, unsigned char *data,
                               unsigned size, unsigned timeout, struct xres *r, struct sg_io_hdr *hdr)
{
    unsigned char c[32];
    long long t0 = now_ms();
    memset(c, 0, sizeof c);
    memcpy(c, cdb, cdb_len < 32 ? (size_t) cdb_len : sizeof c);
    memset(r, 0, sizeof *r);
    struct dev *d = (h >= 0 && h < MAXDEV && devs[h].used && devs[h].open) ? &devs[h] : NULL;
    if (d == NULL || !image_exists(d->name))
        r->gone = 1;
    else
        scsi_exec(d, c, data, size, r);
    if (hdr != NULL) {
        memset(hdr, 0, sizeof *hdr);
        hdr->interface_id = 'S';
        hdr->dxfer_direction = dir;
        hdr->cmd_len = (unsigned char) cdb_len;
        hdr->mx_sb_len = 18;
        hdr->dxfer_len = size;
        hdr->timeout = timeout;
        hdr->status = (unsigned char) r->status;
        hdr->masked_status = (r->status >> 1) & 0x7f;
        hdr->sb_len_wr = r->status == 2 ? 18 : 0;
        hdr->host_status = 0;
        hdr->driver_status = r->status == 2 ? 0x08 : 0;
        hdr->resid = (int) (size - r->done);
        hdr->duration = (unsigned) (now_ms() - t0);
        hdr->info = (hdr->status || hdr->host_status || hdr->driver_status) ? SG_INFO_CHECK : 0;
    }
    return r->gone ? NULL : d;
}

static int open_device(const char *path)
{
    char name[32];
    int h = -1;
    if (name_of(path, name, sizeof name) != 0)
        return -1;
    pthread_mutex_lock(&lock);
    struct dev *d = image_exists(name) ? find_dev(name) : NULL;
    if (d != NULL) {
        d->open = 1;
        h = (int) (d - devs);
    }
    pthread_mutex_unlock(&lock);
    return h;
}

static int test_unit_ready(const char *path)
{
    char name[32];
    unsigned char cdb[6] = {0};
    struct xres r;
    int rc = -1;
    if (name_of(path, name, sizeof name) != 0)
        return -1;
    pthread_mutex_lock(&lock);
    struct dev *d = image_exists(name) ? find_dev(name) : NULL;
    if (d != NULL) {
        scsi_exec(d, cdb, NULL, 0, &r);
        rc = r.gone ? -1 : (r.status ? r.key : 0);
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

static void close_device(int h)
{
    pthread_mutex_lock(&lock);
    if (h >= 0 && h < MAXDEV)
        devs[h].open = 0;
    pthread_mutex_unlock(&lock);
}

/*
 * Reads (write = 0) or writes count sectors at lba by an ATA PASS-THROUGH(16) command block laid
 * out as SCSIChannel.CreateATACommandBlock does. Gives the packed ATA result (status | error << 8),
 * -1 when the device is gone or the handle is bad, -2 for an unusable buffer or count.
 */
static int ata_rw(int h, int write, unsigned char *data, long cap, int lba48, int dma, uint64_t lba, int count,
                  int sector_size, int timeout)
{
    static const int lba_pos[6] = {8, 10, 12, 7, 9, 11};
    unsigned char cdb[16] = {0x85};
    struct xres r;
    unsigned size = (unsigned) count * (unsigned) (sector_size > 0 ? sector_size : SECT);
    if (data == NULL || count <= 0 || count > (lba48 ? 65536 : 256) || (long) size > cap)
        return -2;
    int proto = dma ? (write ? 0xb : 0xa) : (write ? 0x5 : 0x4);
    cdb[1] = (unsigned char) (proto << 1 | (lba48 ? 1 : 0));
    cdb[2] = (unsigned char) (0x20 | (write ? 0 : 0x08) | 0x04 | 0x02); /* ck_cond, t_dir, blocks, count */
    cdb[5] = (unsigned char) (count >> 8);
    cdb[6] = (unsigned char) count;
    for (int i = 0; i < 6; i++)
        cdb[lba_pos[i]] = (unsigned char) (lba >> (8 * i));
    cdb[13] = (unsigned char) (0xe0 | (lba48 ? 0 : (lba >> 24) & 0x0f));
    cdb[14] = write ? (lba48 ? 0x35 : 0xCA) : lba48 ? (dma ? 0x25 : 0x24) : (dma ? 0xC8 : 0x20);
    pthread_mutex_lock(&lock);
    struct dev *d = exec_handle(h, cdb, 16, write ? SG_DXFER_TO_DEV : SG_DXFER_FROM_DEV, data, size,
                                (unsigned) timeout, &r, NULL);
    int rc = d == NULL ? -1 : d->ata_valid ? (d->ata_status | d->ata_error << 8) : r.status ? 0x0451 : 0x50;
    pthread_mutex_unlock(&lock);
    return rc;
}

/* ---------- JNI wrappers ---------- */

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_OpenDevice(JNIEnv *env, jclass cls, jstring path, jboolean rd,
                                                            jboolean wr)
{
    (void) cls; (void) rd; (void) wr;
    if (path == NULL)
        return -1;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    int h = open_device(s);
    (*env)->ReleaseStringUTFChars(env, path, s);
    return h;
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_TestUnitReady(JNIEnv *env, jclass cls, jstring path)
{
    (void) cls;
    if (path == NULL)
        return -1;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    int rc = test_unit_ready(s);
    (*env)->ReleaseStringUTFChars(env, path, s);
    return rc;
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_SCSI_Native_ExecuteCommand(JNIEnv *env, jclass cls, jint h,
    jbyteArray jcdb, jint dir, jobject buffer, jint size, jint offset, jint timeout)
{
    (void) cls;
    unsigned char cdb[32] = {0}, out[2 + sizeof(struct sg_io_hdr)];
    struct sg_io_hdr hdr;
    struct xres r;
    int len = jcdb ? (*env)->GetArrayLength(env, jcdb) : 0;
    if (len > 32)
        len = 32;
    if (len > 0)
        (*env)->GetByteArrayRegion(env, jcdb, 0, len, (jbyte *) cdb);
    unsigned char *data = NULL;
    unsigned usable = 0;
    if (buffer != NULL && size > 0 && offset >= 0) {
        unsigned char *base = (*env)->GetDirectBufferAddress(env, buffer);
        jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
        if (base != NULL && cap > offset) {
            data = base + offset;
            usable = (unsigned) (cap - offset < size ? cap - offset : size);
        }
    }
    pthread_mutex_lock(&lock);
    exec_handle(h, cdb, len, dir, data, usable, (unsigned) timeout, &r, &hdr);
    pthread_mutex_unlock(&lock);
    hdr.dxfer_len = size > 0 ? (unsigned) size : 0;
    hdr.resid = (int) (hdr.dxfer_len - r.done);
    out[0] = r.gone ? (unsigned char) -1 : 0;
    out[1] = (unsigned char) (r.status ? r.key : 0);
    memcpy(out + 2, &hdr, sizeof hdr);
    jbyteArray res = (*env)->NewByteArray(env, sizeof out);
    if (res != NULL)
        (*env)->SetByteArrayRegion(env, res, 0, sizeof out, (jbyte *) out);
    return res;
}

JNIEXPORT void JNICALL Java_DalmeTix_Native_CloseDevice(JNIEnv *env, jclass cls, jint h)
{
    (void) env; (void) cls;
    close_device(h);
}

JNIEXPORT jint JNICALL Java_DalmeTix_Native_ReadPassThrough(JNIEnv *env, jclass cls, jobject buf, jint h,
    jboolean lba48, jboolean dma, jlong lba, jint count, jint sector_size, jint timeout)
{
    (void) cls;
    unsigned char *data = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    long cap = buf ? (long) (*env)->GetDirectBufferCapacity(env, buf) : 0;
    return ata_rw(h, 0, data, cap, lba48, dma, (uint64_t) lba, count, sector_size, timeout);
}

JNIEXPORT jint JNICALL Java_DalmeTix_Native_ScsiWrite(JNIEnv *env, jclass cls, jint h, jboolean lba48, jobject buf,
    jlong lba, jint count, jint sector_size)
{
    (void) cls;
    unsigned char *data = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    long cap = buf ? (long) (*env)->GetDirectBufferCapacity(env, buf) : 0;
    int rc = ata_rw(h, 1, data, cap, lba48, 1, (uint64_t) lba, count, sector_size, 20000);
    return rc < 0 ? rc : rc == 0x50 ? 0 : -2;
}
