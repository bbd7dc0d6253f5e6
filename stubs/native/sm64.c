/* Stand-in for libsm64: a small Mario simulation (walk, jump, punch, swim, walls, floors) with a box mesh, blank texture and silent audio. */
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_MARIOS 16
#define STEP_HEIGHT 50.0f
#define HEIGHT 160.0f
#define RADIUS 50.0f
#define MAX_HEALTH 0x880
#define TWO_PI 6.2831853f

#define ACT_FLAG_AIR 0x800
#define ACT_FLAG_SWIMMING 0x2000
#define ACT_FLAG_ATTACKING 0x00800000
#define ACT_IDLE 0x0C400201
#define ACT_WALKING 0x04000440
#define ACT_PUNCHING 0x00800380
#define ACT_GROUND_POUND_LAND 0x0080023C
#define ACT_JUMP 0x03000880
#define ACT_FREEFALL 0x0100088C
#define ACT_JUMP_KICK 0x018008AC
#define ACT_GROUND_POUND 0x008008A9
#define ACT_LAVA_BOOST 0x010208B7
#define ACT_WATER_IDLE 0x380022C0
#define ACT_STANDING_DEATH 0x00021311

#define MARIO_CAPS 0x0E       /* vanish, metal, wing */
#define MARIO_BASE_FLAGS 0x11 /* normal cap, cap on head */
#define MARIO_PUNCHING (1 << 20)
#define MARIO_KICKING (2 << 20)
#define MARIO_TRIPPING (4 << 20)
#define SURFACE_BURNING 0x0001

typedef struct { int16_t type, force, terrain; int32_t v[9]; } SurfaceIn;
typedef struct { float camLookX, camLookZ, stickX, stickY; uint8_t buttonA, buttonB, buttonZ; } Inputs;
typedef struct {
    float pos[3], vel[3], faceAngle, forwardVelocity;
    int16_t health; int32_t action, animId; int16_t animFrame; int32_t flags, particleFlags; int16_t invincTimer;
} State;
typedef struct { float *position, *normal, *color, *uv; uint16_t numTrianglesUsed; } Geometry;
_Static_assert(sizeof(SurfaceIn) == 44 && sizeof(Inputs) == 20 && sizeof(State) == 60, "struct layouts");

/* A loaded triangle: vertices, unit normal, plane offset, vertical extent and the extent along
 * its horizontal tangent (used for walls). */
typedef struct { float v[9], n[3], d, ymin, ymax, tmin, tmax; int type; } Surf;

typedef struct {
    int used, action, timer, animOverride, animFrame, flags, capTimer, drain, hurt, water, gas;
    int16_t health, invinc;
    float pos[3], vel[3], face, fwd, peak; /* peak: highest point of the current fall */
    uint8_t prevA, prevB, prevZ;
} Mario;

static Surf *surfs;
static int nsurf;
static Mario marios[MAX_MARIOS];
static int lastTicked = -1;
static void (*debugPrint)(const char *);
static uint16_t music;
static float soundVolume = 1.0f;

static Mario *get(int32_t id) { return id >= 0 && id < MAX_MARIOS && marios[id].used ? &marios[id] : NULL; }
#define MARIO(id) Mario *m = get(id); if (!m) return

static void set_action(Mario *m, int action)
{
    if (m->action != action) m->animFrame = 0;
    m->action = action, m->timer = 0;
}

static float approach(float v, float target, float step)
{
    return v < target ? fminf(v + step, target) : fmaxf(v - step, target);
}

static float turn(float angle, float target, float step)
{
    float diff = remainderf(target - angle, TWO_PI);
    return remainderf(angle + fmaxf(-step, fminf(step, diff)), TWO_PI);
}

/* Whether (x, z) lies inside the triangle seen from above (edges included). */
static int inside_xz(const Surf *s, float x, float z)
{
    int pos = 0, neg = 0;
    for (int i = 0; i < 3; i++) {
        const float *a = s->v + 3 * i, *b = s->v + 3 * ((i + 1) % 3);
        float c = (b[0] - a[0]) * (z - a[2]) - (b[2] - a[2]) * (x - a[0]);
        pos |= c > 0, neg |= c < 0;
    }
    return !(pos && neg);
}

/* up: the highest floor (normal y > 0.01) at or below y; else the lowest ceiling (normal
 * y < -0.01) at or above y. Its height at (x, z) goes to *h. */
static Surf *find_vert(float x, float y, float z, int up, float *h)
{
    Surf *best = NULL;
    for (int i = 0; i < nsurf; i++) {
        Surf *s = &surfs[i];
        if ((up ? s->n[1] <= 0.01f : s->n[1] >= -0.01f) || !inside_xz(s, x, z)) continue;
        float sh = -(s->n[0] * x + s->n[2] * z + s->d) / s->n[1];
        if (up ? sh <= y && (!best || sh > *h) : sh >= y && (!best || sh < *h)) best = s, *h = sh;
    }
    return best;
}

/* Pushes (x, z) out to RADIUS from every wall (|normal y| < 0.01) that rises more than a step
 * above y, on the side the old position (ox, oz) was on. Returns whether any wall pushed. */
static int push_walls(float ox, float oz, float *x, float *z, float y)
{
    int hit = 0;
    for (int i = 0; i < nsurf; i++) {
        const Surf *s = &surfs[i];
        if (fabsf(s->n[1]) >= 0.01f || s->ymax <= y + STEP_HEIGHT || s->ymin >= y + HEIGHT) continue;
        float t = s->n[0] * *z - s->n[2] * *x, off = s->d + s->n[1] * y;
        if (t < s->tmin || t > s->tmax) continue;
        float d = s->n[0] * *x + s->n[2] * *z + off;
        float side = s->n[0] * ox + s->n[2] * oz + off < 0 ? -1.0f : 1.0f;
        if (d * side < RADIUS) {
            *x += s->n[0] * (side * RADIUS - d), *z += s->n[2] * (side * RADIUS - d);
            hit = 1;
        }
    }
    return hit;
}

/* Moves Mario to (x, y, z): walls push him out, a spot with no floor keeps the old x/z, a
 * ceiling stops him rising. Returns the floor below (searched from 78 units above) and its height. */
static Surf *move(Mario *m, float x, float y, float z, float *fy)
{
    float ox = m->pos[0], oz = m->pos[2], wantX = x - ox, wantZ = z - oz, want = wantX * wantX + wantZ * wantZ, cy;
    int pushed = push_walls(ox, oz, &x, &z, y);
    float top = fmaxf(m->pos[1], y) + 78.0f;
    Surf *f = find_vert(x, top, z, 1, fy);
    if (!f) {
        x = ox, z = oz, m->fwd = 0;
        f = find_vert(x, top, z, 1, fy);
    } else if (pushed && want > 1e-6f) { /* keep only the speed that still moves him along the wall */
        m->fwd *= fmaxf(0.0f, fminf(1.0f, ((x - ox) * wantX + (z - oz) * wantZ) / want));
    }
    if (y > m->pos[1] && find_vert(x, m->pos[1] + 80.0f, z, 0, &cy) && y + HEIGHT > cy)
        y = fmaxf(cy - HEIGHT, m->pos[1]), m->vel[1] = 0;
    m->pos[0] = x, m->pos[1] = y, m->pos[2] = z;
    return f;
}

/* Sets the horizontal velocity from the forward speed and face angle, then moves by vel. */
static Surf *move_by_vel(Mario *m, float *fy)
{
    m->vel[0] = m->fwd * sinf(m->face), m->vel[2] = m->fwd * cosf(m->face);
    return move(m, m->pos[0] + m->vel[0], m->pos[1] + m->vel[1], m->pos[2] + m->vel[2], fy);
}

/* Standing on lava boosts him up and drains 0x300 health over the next 12 ticks. */
static void floor_effects(Mario *m, const Surf *f)
{
    if (f->type == SURFACE_BURNING) set_action(m, ACT_LAVA_BOOST), m->vel[1] = 84, m->drain += 12;
}

/* Returns 0: he left the ground or the water before moving, so the air step runs this tick. */
static int jump(Mario *m)
{
    set_action(m, ACT_JUMP);
    m->vel[1] = 42;
    return 0;
}

static int ground_step(Mario *m, int freshA, int freshB, float mag, float target)
{
    float fy;
    if (freshA) return jump(m);
    Surf *under = find_vert(m->pos[0], m->pos[1] + 78.0f, m->pos[2], 1, &fy);
    int type = under ? under->type : 0, slippery = type == 0x13 || type == 0x14 || type == 0x2E;
    float accel = slippery ? 0.5f : 2.0f, decel = slippery ? 0.3f : 3.0f;
    int busy = (m->action == ACT_PUNCHING || m->action == ACT_GROUND_POUND_LAND) && m->timer < 10;
    if (freshB && (!busy || (m->action == ACT_PUNCHING && m->timer >= 4))) set_action(m, ACT_PUNCHING), busy = 1;
    if (!busy && (m->action == ACT_PUNCHING || m->action == ACT_GROUND_POUND_LAND)) set_action(m, ACT_IDLE);
    if (!busy && mag > 0.01f) {
        if (m->action != ACT_WALKING) set_action(m, ACT_WALKING);
        m->face = target;
        m->fwd = approach(m->fwd, 20.0f * mag, m->fwd < 20.0f * mag ? accel : decel);
    } else {
        m->fwd = approach(m->fwd, 0, decel);
        if (m->action == ACT_WALKING && m->fwd == 0) set_action(m, ACT_IDLE);
    }
    m->vel[1] = 0;
    Surf *f = move_by_vel(m, &fy);
    if (!f || m->pos[1] - fy > 60.0f) { /* a drop deeper than 60: he falls */
        set_action(m, ACT_FREEFALL);
    } else {
        m->pos[1] = fy;
        floor_effects(m, f);
    }
    return 1;
}

static void air_step(Mario *m, int freshB, int freshZ, float mag, float target)
{
    float fy;
    if (freshZ && m->action != ACT_GROUND_POUND) {
        set_action(m, ACT_GROUND_POUND), m->fwd = 0;
    } else if (freshB && (m->action == ACT_JUMP || m->action == ACT_FREEFALL)) {
        set_action(m, ACT_JUMP_KICK);
    }
    if (m->action == ACT_GROUND_POUND) {
        m->vel[1] = m->timer < 6 ? 0 : -75; /* hangs a moment, then drops */
    } else {
        m->vel[1] = fmaxf(m->vel[1] - 4, -75);
        if (mag > 0.01f) {
            m->face = turn(m->face, target, 0.1f);
            m->fwd = approach(m->fwd, 20.0f * mag, 1.0f);
        }
    }
    Surf *f = move_by_vel(m, &fy);
    if (f && m->pos[1] <= fy) {
        float fall = m->peak - fy;
        if (fall > 1150.0f) m->hurt += (int) ((fall - 1150.0f) / 100.0f) + 1;
        m->pos[1] = fy, m->vel[1] = 0;
        set_action(m, m->action == ACT_GROUND_POUND ? ACT_GROUND_POUND_LAND : mag > 0.01f ? ACT_WALKING : ACT_IDLE);
        floor_effects(m, f);
    }
}

static int swim_step(Mario *m, int holdA, int freshA, float mag, float target)
{
    float surface = m->water - 100.0f, fy;
    if (freshA && m->pos[1] >= surface - 10.0f) return jump(m);
    m->vel[1] = holdA ? fminf(m->vel[1] + 2, 12) : fmaxf(m->vel[1] - 1, -10);
    if (m->pos[1] + m->vel[1] >= surface) m->vel[1] = surface - m->pos[1]; /* floats at the surface */
    if (mag > 0.01f) m->face = turn(m->face, target, 0.2f);
    m->fwd = approach(m->fwd, 10.0f * mag, 1.0f);
    Surf *f = move_by_vel(m, &fy);
    if (f && m->pos[1] <= fy) {
        m->pos[1] = fy, m->vel[1] = fmaxf(m->vel[1], 0);
        if (fy >= surface) set_action(m, ACT_IDLE); /* walked out onto the shore */
    }
    return 1;
}

/* A box 50 wide and 160 tall standing on his position, turned to his face angle. */
static void write_mesh(const Mario *m, Geometry *g)
{
    /* Corner bits: 1 = +x, 2 = top, 4 = +z (front); each quad is wound outwards. */
    static const unsigned char quads[6][4] = {
        {0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
    static const float normals[6][3] = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
    float c = cosf(m->face), s = sinf(m->face);
    for (int t = 0; t < 12; t++) {
        int f = t / 2;
        for (int j = 0; j < 3; j++) {
            int q = quads[f][j == 0 ? 0 : j + t % 2], i = 9 * t + 3 * j;
            float lx = q & 1 ? 25.0f : -25.0f, lz = q & 4 ? 25.0f : -25.0f, *uv = g->uv + 6 * t + 2 * j;
            float pos[3] = {m->pos[0] + lx * c + lz * s, m->pos[1] + (q & 2 ? HEIGHT : 0), m->pos[2] - lx * s + lz * c};
            float nor[3] = {normals[f][0] * c + normals[f][2] * s, normals[f][1], -normals[f][0] * s + normals[f][2] * c};
            float col[3] = {q & 2 ? 1.0f : 0, 0, q & 2 ? 0 : 1.0f}; /* red top, blue bottom */
            memcpy(g->position + i, pos, sizeof pos);
            memcpy(g->normal + i, nor, sizeof nor);
            memcpy(g->color + i, col, sizeof col);
            /* Only the front face is textured (first atlas tile); u = v = 1 means untextured. */
            uv[0] = f == 5 ? (q & 1 ? 0.09f : 0.05f) : 1.0f;
            uv[1] = f == 5 && (q & 2) ? 0 : 1.0f;
        }
    }
    g->numTrianglesUsed = 12;
}

void sm64_register_debug_print_function(void (*fn)(const char *)) { debugPrint = fn; }

void sm64_global_init(const uint8_t *rom, uint8_t *outTexture)
{
    (void) rom;
    memset(outTexture, 0, 704 * 64 * 4);
    if (debugPrint) debugPrint("libsm64 stand-in initialised (blank 704x64 texture, no ROM data used)");
}

void sm64_global_terminate(void)
{
    free(surfs);
    surfs = NULL, nsurf = 0, lastTicked = -1;
    memset(marios, 0, sizeof marios);
}

void sm64_audio_init(const uint8_t *rom) { (void) rom; }

/* Writes silence (stereo 16-bit) for the frames needed to reach numDesired queued frames. */
int sm64_audio_tick(int numQueued, int numDesired, int16_t *out)
{
    int frames = numDesired - numQueued;
    frames = frames < 0 ? 0 : frames > 544 ? 544 : frames;
    memset(out, 0, (size_t) frames * 4 * sizeof *out);
    return frames;
}

void sm64_static_surfaces_load(const SurfaceIn *in, int count)
{
    free(surfs);
    surfs = count > 0 ? malloc((size_t) count * sizeof *surfs) : NULL;
    nsurf = 0;
    for (int i = 0; surfs && i < count; i++) {
        Surf *s = &surfs[nsurf];
        float *v = s->v;
        for (int k = 0; k < 9; k++) v[k] = (float) in[i].v[k];
        /* normal = (v2 - v1) x (v3 - v2) */
        float a[3] = {v[3] - v[0], v[4] - v[1], v[5] - v[2]}, b[3] = {v[6] - v[3], v[7] - v[4], v[8] - v[5]};
        float n[3] = {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        float len = sqrtf(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        if (len <= 0) continue;
        for (int k = 0; k < 3; k++) s->n[k] = n[k] / len;
        s->d = -(s->n[0] * v[0] + s->n[1] * v[1] + s->n[2] * v[2]);
        s->ymin = fminf(v[1], fminf(v[4], v[7])), s->ymax = fmaxf(v[1], fmaxf(v[4], v[7]));
        s->tmin = INFINITY, s->tmax = -INFINITY;
        for (int k = 0; k < 3; k++) {
            float t = s->n[0] * v[3 * k + 2] - s->n[2] * v[3 * k];
            s->tmin = fminf(s->tmin, t), s->tmax = fmaxf(s->tmax, t);
        }
        s->type = in[i].type;
        nsurf++;
    }
}

int32_t sm64_mario_create(float x, float y, float z)
{
    float fy;
    if (!find_vert(x, y + 78.0f, z, 1, &fy)) return -1;
    for (int id = 0; id < MAX_MARIOS; id++) {
        Mario *m = &marios[id];
        if (m->used) continue;
        memset(m, 0, sizeof *m);
        m->used = 1, m->action = ACT_IDLE, m->animOverride = -1, m->flags = MARIO_BASE_FLAGS;
        m->pos[0] = x, m->pos[1] = m->peak = fy, m->pos[2] = z;
        m->health = MAX_HEALTH;
        m->water = m->gas = -1000000; /* far below: no water, no gas */
        return id;
    }
    return -1;
}

void sm64_mario_delete(int32_t id)
{
    MARIO(id);
    m->used = 0;
    if (lastTicked == id) lastTicked = -1;
}

void sm64_mario_tick(int32_t id, const Inputs *in, State *out, Geometry *geo)
{
    MARIO(id);
    lastTicked = id;
    int freshA = in->buttonA && !m->prevA, freshB = in->buttonB && !m->prevB, freshZ = in->buttonZ && !m->prevZ;
    m->prevA = in->buttonA, m->prevB = in->buttonB, m->prevZ = in->buttonZ;
    if (m->invinc > 0) m->invinc--;
    if (m->capTimer > 0 && --m->capTimer == 0) m->flags &= ~MARIO_CAPS;
    if (m->drain > 0) m->drain--, m->health = m->health > 0x40 ? m->health - 0x40 : 0;

    /* Stick relative to the camera: forward = -camLook, left = (-camLookZ, camLookX). */
    float dx = -in->stickY * in->camLookX - in->stickX * in->camLookZ;
    float dz = -in->stickY * in->camLookZ + in->stickX * in->camLookX;
    float mag = fminf(sqrtf(dx * dx + dz * dz), 1.0f), target = atan2f(dx, dz);

    if (m->action == ACT_STANDING_DEATH) {
        m->vel[0] = m->vel[1] = m->vel[2] = m->fwd = 0;
    } else {
        float surface = m->water - 100.0f; /* he swims once 100 units under the water level */
        if (!(m->action & ACT_FLAG_SWIMMING) && m->pos[1] < surface)
            set_action(m, ACT_WATER_IDLE), m->vel[1] *= 0.3f, m->fwd *= 0.5f;
        else if ((m->action & ACT_FLAG_SWIMMING) && m->pos[1] > surface + 10.0f) set_action(m, ACT_FREEFALL);
        int done = 0;
        if (m->action & ACT_FLAG_SWIMMING) done = swim_step(m, in->buttonA, freshA, mag, target);
        else if (!(m->action & ACT_FLAG_AIR)) done = ground_step(m, freshA, freshB, mag, target);
        if (!done && (m->action & ACT_FLAG_AIR)) air_step(m, freshB, freshZ, mag, target);
        if (m->health <= 0xFF) set_action(m, ACT_STANDING_DEATH);
    }
    m->peak = (m->action & ACT_FLAG_AIR) ? fmaxf(m->peak, m->pos[1]) : m->pos[1];
    m->flags = (m->flags & ~(MARIO_PUNCHING | MARIO_KICKING | MARIO_TRIPPING)) | MARIO_BASE_FLAGS;
    if (m->action == ACT_PUNCHING && m->timer < 8) m->flags |= MARIO_PUNCHING;
    if (m->action == ACT_JUMP_KICK && m->timer < 8) m->flags |= MARIO_KICKING;

    /* animId without an override: the action's own number */
    State st = {{m->pos[0], m->pos[1], m->pos[2]}, {m->vel[0], m->vel[1], m->vel[2]}, m->face, m->fwd, m->health, m->action,
                m->animOverride >= 0 ? m->animOverride : (m->action & 0x1FF), (int16_t) m->animFrame, m->flags, 0, m->invinc};
    *out = st;
    write_mesh(m, geo);
    m->timer++, m->animFrame++;
}

void sm64_set_mario_action(int32_t id, uint32_t action) { MARIO(id); set_action(m, (int) action); }
void sm64_set_mario_action_arg(int32_t id, uint32_t action, uint32_t arg) { (void) arg; sm64_set_mario_action(id, action); }
void sm64_set_mario_faceangle(int32_t id, float y) { MARIO(id); m->face = y; }
void sm64_set_mario_angle(int32_t id, float x, float y, float z) { (void) x; (void) z; sm64_set_mario_faceangle(id, y); }
void sm64_set_mario_forward_velocity(int32_t id, float v) { MARIO(id); m->fwd = v; }
void sm64_set_mario_invincibility(int32_t id, int16_t timer) { MARIO(id); m->invinc = timer; }
void sm64_set_mario_water_level(int32_t id, int32_t level) { MARIO(id); m->water = level; }
void sm64_set_mario_gas_level(int32_t id, int32_t level) { MARIO(id); m->gas = level; }
void sm64_set_mario_health(int32_t id, int16_t health) { MARIO(id); m->health = health; }
void sm64_mario_set_animation_override(int32_t id, int32_t anim) { MARIO(id); m->animOverride = anim; }

void sm64_set_mario_position(int32_t id, float x, float y, float z)
{
    MARIO(id);
    m->pos[0] = x, m->pos[1] = m->peak = y, m->pos[2] = z; /* a fall is measured from here */
}

void sm64_set_mario_velocity(int32_t id, float x, float y, float z)
{
    MARIO(id);
    m->vel[0] = x, m->vel[1] = y, m->vel[2] = z;
    m->fwd = x * sinf(m->face) + z * cosf(m->face);
}

/* He faces the source, is knocked backwards away from it and loses damage * 0x40 health. */
void sm64_mario_take_damage(int32_t id, uint32_t damage, uint32_t subtype, float x, float y, float z)
{
    (void) subtype, (void) y;
    MARIO(id);
    if (m->action == ACT_STANDING_DEATH) return;
    float dx = x - m->pos[0], dz = z - m->pos[2];
    if (dx * dx + dz * dz > 1e-4f) m->face = atan2f(dx, dz);
    m->fwd = -(8.0f + 8.0f * (float) damage);
    if (!(m->action & ACT_FLAG_SWIMMING)) set_action(m, ACT_FREEFALL), m->vel[1] = 20;
    int health = m->health - (int) damage * 0x40;
    m->health = (int16_t) (health < 0 ? 0 : health);
}

void sm64_mario_heal(int32_t id, uint8_t healCounter)
{
    MARIO(id);
    int health = m->health + healCounter * 0x40;
    m->health = (int16_t) (health > MAX_HEALTH ? MAX_HEALTH : health);
}

void sm64_mario_kill(int32_t id)
{
    MARIO(id);
    set_action(m, ACT_STANDING_DEATH), m->health = 0;
}

void sm64_mario_interact_cap(int32_t id, uint32_t capFlag, uint16_t capTime, uint8_t playMusic)
{
    (void) playMusic;
    MARIO(id);
    m->flags |= (int) capFlag;
    m->capTimer = capTime ? capTime : 600;
}

/* Whether his current action reaches a target at (x, y, z): a strike in front of him, or
 * falling onto its top from above. */
uint8_t sm64_mario_attack(int32_t id, float x, float y, float z, float hitboxHeight)
{
    Mario *m = get(id);
    if (!m) return 0;
    float dx = x - m->pos[0], dz = z - m->pos[2], dist = sqrtf(dx * dx + dz * dz), feet = m->pos[1];
    int striking = (m->flags & (MARIO_PUNCHING | MARIO_KICKING | MARIO_TRIPPING)) || (m->action & ACT_FLAG_ATTACKING);
    if (striking && dist < 170.0f && dx * sinf(m->face) + dz * cosf(m->face) > 0
            && y >= feet - hitboxHeight && y <= feet + 160.0f) return 1;
    /* Falling onto it: the point (near the target's top) lies just under his feet. */
    return (m->action & ACT_FLAG_AIR) && m->vel[1] < 0 && dist < 120.0f && y <= feet + 30.0f && y >= feet - 60.0f;
}

int32_t sm64_mario_take_hurt_counter(int32_t id)
{
    Mario *m = get(id);
    if (!m) return 0;
    int hurt = m->hurt;
    m->hurt = 0;
    return hurt;
}

/* Column-major transform of the last ticked Mario's hand: turned by his face angle, 40 units
 * ahead of him and 80 up. */
uint8_t sm64_mario_get_held_object_matrix(float *out)
{
    Mario *m = get(lastTicked);
    if (!m) return 0;
    float c = cosf(m->face), s = sinf(m->face);
    float mat[16] = {c, 0, -s, 0, 0, 1, 0, 0, s, 0, c, 0,
                     m->pos[0] + 40.0f * s, m->pos[1] + 80.0f, m->pos[2] + 40.0f * c, 1};
    memcpy(out, mat, sizeof mat);
    return 1;
}

void sm64_play_sound_global(int32_t soundBits) { (void) soundBits; }
void sm64_set_sound_volume(float volume) { soundVolume = volume; }
void sm64_stop_background_music(uint16_t seqId) { if (music == seqId) music = 0; }
uint16_t sm64_get_current_background_music(void) { return music; }
