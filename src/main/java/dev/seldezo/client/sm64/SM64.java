/*
 * Holds integer constants for Mario's state flags, action words and animation ids, so code can
 * test MarioFrameData.flags, action and animId by name. An action word's group is found with
 * ACT_GROUP_MASK, while the ACT_FLAG bits are tested directly.
 */
package dev.seldezo.client.sm64;

/**
 * SM64 decomp constants: Mario flags, action-word group and flag bits,
 * specific action ids and animation ids.
 */
public final class SM64 {
    private SM64() {}

    // marioState flags
    public static final int MARIO_NORMAL_CAP = 1 << 0;
    public static final int MARIO_VANISH_CAP = 1 << 1;
    public static final int MARIO_METAL_CAP = 1 << 2;
    public static final int MARIO_WING_CAP = 1 << 3;
    public static final int MARIO_CAP_ON_HEAD = 1 << 4;

    /**
     * These three take consecutive bits 20, 21 and 22, since 2 << 20 equals 1 << 21 and 4 << 20
     * equals 1 << 22.
     */
    public static final int MARIO_PUNCHING = 1 << 20;
    public static final int MARIO_KICKING = 2 << 20;
    public static final int MARIO_TRIPPING = 4 << 20;

    // action flag packing: group in bits 6-8
    public static final int ACT_GROUP_MASK = 0x000001C0;
    public static final int ACT_GROUP_SUBMERGED = 0x000000C0;
    public static final int ACT_FLAG_AIR = 1 << 11;
    public static final int ACT_FLAG_INTANGIBLE = 1 << 12;
    public static final int ACT_FLAG_SWIMMING = 1 << 13;
    public static final int ACT_FLAG_ATTACKING = 1 << 23;
    public static final int ACT_FLAG_SWIMMING_OR_FLYING = 1 << 28;

    // action ids
    public static final int ACT_IDLE = 0x0C400201;
    public static final int ACT_START_SLEEPING = 0x0C400202;
    public static final int ACT_SLEEPING = 0x0C000203;
    public static final int ACT_WALKING = 0x04000440;
    public static final int ACT_GROUND_POUND = 0x008008A9;
    public static final int ACT_GROUND_POUND_LAND = 0x0080023C;
    public static final int ACT_PUNCHING = 0x00800380;
    public static final int ACT_MOVE_PUNCHING = 0x00800457;
    public static final int ACT_JUMP_KICK = 0x018008AC;
    public static final int ACT_DIVE = 0x0188088A;
    public static final int ACT_DIVE_SLIDE = 0x00880456;
    public static final int ACT_SLIDE_KICK = 0x018008AA;
    public static final int ACT_SLIDE_KICK_SLIDE = 0x0080045A;
    public static final int ACT_LAVA_BOOST = 0x010208B7;
    public static final int ACT_FREEFALL = 0x0100088C;
    public static final int ACT_AIR_HIT_WALL = 0x000008A7;
    /**
     * This value carries both ACT_FLAG_SWIMMING_OR_FLYING (0x10000000) and ACT_FLAG_AIR (0x800),
     * so it passes either flag test.
     */
    public static final int ACT_FLYING = 0x10880899;
    public static final int ACT_STANDING_DEATH = 0x00021311;
    public static final int ACT_WATER_IDLE = 0x380022C0;

    // animation ids
    public static final int MARIO_ANIM_WING_CAP_FLY = 42;
    public static final int MARIO_ANIM_RIDING_SHELL = 71;
}
