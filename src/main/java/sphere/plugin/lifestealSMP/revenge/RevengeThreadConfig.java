/*
 * Turns the revenge-thread section of a Bukkit configuration into an immutable settings tree: one
 * top-level record that owns six nested records for tracking, reveal, trap resistance, visuals,
 * messages and sounds. The static factory from reads each key with a built-in default and bounds
 * it. It then passes the values through the record constructors, which apply the same bounds
 * again. Because of this, a record built by hand with out-of-range numbers still ends up within
 * range. Out-of-range numbers are clamped, while non-finite doubles, blank or unknown sound names
 * and null message strings fall back to fixed defaults.
 */
package sphere.plugin.lifestealSMP.revenge;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;

import sphere.plugin.lifestealSMP.utils.ColorUtils;

/**
 * Top-level settings; the compact constructor below bounds the two numeric components and rejects
 * a null for any of the six nested settings objects.
 */
public record RevengeThreadConfig(
        boolean enabled,
        int durationSeconds,
        double damageMultiplier,
        boolean breakOnLogout,
        TrackingSettings tracking,
        RevealSettings reveal,
        TrapResistanceSettings trapResistance,
        VisualSettings visuals,
        MessageSettings messages,
        SoundSettings sounds
) {

    /**
     * The trailing dot lets each lookup append a relative key directly, e.g. "revenge-thread." +
     * "tracking.radius".
     */
    private static final String BASE_PATH = "revenge-thread.";
    /**
     * Duration bounds in seconds: from five seconds up to 86400 seconds.
     */
    private static final int MIN_DURATION_SECONDS = 5;
    private static final int MAX_DURATION_SECONDS = 86400;
    /**
     * Bounds for VisualSettings.minPoints; the lower bound of two keeps at least two points.
     */
    private static final int MIN_VISUAL_POINTS = 2;
    private static final int MAX_VISUAL_POINTS = 512;
    /**
     * Bounds for VisualSettings.tickInterval.
     */
    private static final long MIN_VISUAL_INTERVAL = 2L;
    private static final long MAX_VISUAL_INTERVAL = 1200L;

    public RevengeThreadConfig {
        // Duration is clamped rather than rejected, e.g. 2 becomes 5 and 100000 becomes 86400.
        durationSeconds = clamp(durationSeconds, MIN_DURATION_SECONDS, MAX_DURATION_SECONDS);
        // A NaN or infinite multiplier becomes 1.15, and finite values are clamped to the range
        // 1.0 to 3.0, e.g. 5.0 becomes 3.0.
        damageMultiplier = finiteClamp(damageMultiplier, 1.0D, 3.0D, 1.15D);
        tracking = Objects.requireNonNull(tracking, "Tracking settings cannot be null");
        reveal = Objects.requireNonNull(reveal, "Reveal settings cannot be null");
        trapResistance = Objects.requireNonNull(trapResistance, "Trap-resistance settings cannot be null");
        visuals = Objects.requireNonNull(visuals, "Visual settings cannot be null");
        messages = Objects.requireNonNull(messages, "Message settings cannot be null");
        sounds = Objects.requireNonNull(sounds, "Sound settings cannot be null");
    }

    /**
     * Converts the clamped duration to milliseconds, e.g. 300 seconds gives 300000. The largest
     * allowed value gives 86400000, so multiplyExact never overflows here.
     */
    public long durationMillis() {
        return Math.multiplyExact(durationSeconds, 1000L);
    }

    /**
     * Reads every setting with its default, so a configuration with no revenge-thread section
     * yields a fully usable config. A null configuration throws NullPointerException.
     */
    public static RevengeThreadConfig from(FileConfiguration configuration) {
        Objects.requireNonNull(configuration, "Configuration cannot be null");
        final String base = BASE_PATH;
        // The radius defaults to 160 blocks and is limited to the range 5 to 10000.
        TrackingSettings tracking = new TrackingSettings(
                configuration.getBoolean(base + "tracking.enabled", true),
                finiteClamp(configuration.getDouble(base + "tracking.radius", 160.0D), 5.0D, 10000.0D, 160.0D),
                configuration.getBoolean(base + "tracking.compass", true),
                configuration.getBoolean(base + "tracking.actionbar", true)
        );
        // The reveal distance is limited to the range 2 to 256, and its duration to the range 1 to
        // 1200 ticks with a default of 20.
        RevealSettings reveal = new RevealSettings(
                configuration.getBoolean(base + "reveal.enabled", true),
                finiteClamp(configuration.getDouble(base + "reveal.distance", 12.0D), 2.0D, 256.0D, 12.0D),
                clamp(configuration.getInt(base + "reveal.duration-ticks", 20), 1, 1200)
        );
        // The trap-resistance multiplier is limited to the range 0.05 to 1.0, so it can never go
        // above 1.0 or reach zero; the default is 0.80.
        TrapResistanceSettings trapResistance = new TrapResistanceSettings(
                configuration.getBoolean(base + "trap-resistance.enabled", true),
                finiteClamp(configuration.getDouble(base + "trap-resistance.multiplier", 0.80D), 0.05D, 1.0D, 0.80D),
                configuration.getBoolean(base + "trap-resistance.block-damage-enabled", false)
        );
        // The wave frequency defaults to three times pi, about 9.42. Each colour channel is
        // clamped to the range 0 to 255 before Color.fromRGB, so out-of-range numbers in the file
        // cannot make fromRGB throw; the default colour is (170, 0, 0).
        VisualSettings visuals = new VisualSettings(
                configuration.getBoolean(base + "visuals.enabled", true),
                finiteClamp(configuration.getDouble(base + "visuals.render-distance", 32.0D), 4.0D, 256.0D, 32.0D),
                clamp(configuration.getLong(base + "visuals.tick-interval", 10L), MIN_VISUAL_INTERVAL, MAX_VISUAL_INTERVAL),
                finiteClamp(configuration.getDouble(base + "visuals.wave-amplitude", 0.085D), 0.0D, 1.0D, 0.085D),
                finiteClamp(configuration.getDouble(base + "visuals.wave-frequency", Math.PI * 3.0D), 0.0D, 100.0D, Math.PI * 3.0D),
                clamp(configuration.getInt(base + "visuals.min-points", 12), MIN_VISUAL_POINTS, MAX_VISUAL_POINTS),
                Color.fromRGB(
                        clamp(configuration.getInt(base + "visuals.color.red", 170), 0, 255),
                        clamp(configuration.getInt(base + "visuals.color.green", 0), 0, 255),
                        clamp(configuration.getInt(base + "visuals.color.blue", 0), 0, 255)
                )
        );
        // Messages and sounds are loaded by helpers so that the constructor call below stays
        // readable.
        MessageSettings messages = loadMessages(configuration, base);
        SoundSettings sounds = loadSounds(configuration, base);
        // The bounds applied here are applied again by the compact constructor, so the result does
        // not depend on which path did the clamping.
        return new RevengeThreadConfig(
                configuration.getBoolean(base + "enabled", true),
                clamp(configuration.getInt(base + "duration-seconds", 300), MIN_DURATION_SECONDS, MAX_DURATION_SECONDS),
                finiteClamp(configuration.getDouble(base + "damage-multiplier", 1.15D), 1.0D, 3.0D, 1.15D),
                configuration.getBoolean(base + "break-on-logout", false),
                tracking,
                reveal,
                trapResistance,
                visuals,
                messages,
                sounds
        );
    }

    /**
     * Each message goes through color, which uses the fallback text when the key is absent.
     * Placeholders such as %killer%, %target% and %direction% are kept verbatim in the strings.
     */
    private static MessageSettings loadMessages(FileConfiguration configuration, String base) {
        return new MessageSettings(
                color(configuration, base + "messages.created-title", "&4&lTHREAD AWAKENED"),
                color(configuration, base + "messages.created-subtitle", "&7A crimson path now binds you to &c%killer%"),
                color(configuration, base + "messages.created-message", "&8[&cThread&8] &fA blood-red thread now points toward &c%killer%&f."),
                color(configuration, base + "messages.hint-message", "&8[&cThread&8] &7Strike harder, track their direction, resist their traps, and reveal them at close range."),
                color(configuration, base + "messages.completed-title", "&c&lREVENGE CLAIMED"),
                color(configuration, base + "messages.completed-subtitle", "&7The thread to &f%killer% &7has been severed."),
                color(configuration, base + "messages.completed-message", "&8[&cThread&8] &fYou avenged yourself against &c%killer%&f and snapped the thread."),
                color(configuration, base + "messages.break-other-kill", "&8[&cThread&8] &7You were killed by &f%target%&7. The previous crimson thread went slack."),
                color(configuration, base + "messages.break-expired", "&8[&cThread&8] &7The crimson thread frayed and vanished before vengeance was claimed."),
                color(configuration, base + "messages.break-logout", "&8[&cThread&8] &7The thread went cold when %target% left the world."),
                color(configuration, base + "messages.actionbar-direction", "&8[&cThread&8] &fThe pull twists &c%direction%&f."),
                color(configuration, base + "messages.lost-title", "&8&lTHREAD SHATTERED"),
                color(configuration, base + "messages.direction.north", "north"),
                color(configuration, base + "messages.direction.south", "south"),
                color(configuration, base + "messages.direction.east", "east"),
                color(configuration, base + "messages.direction.west", "west"),
                color(configuration, base + "messages.direction.north-east", "north-east"),
                color(configuration, base + "messages.direction.north-west", "north-west"),
                color(configuration, base + "messages.direction.south-east", "south-east"),
                color(configuration, base + "messages.direction.south-west", "south-west"),
                color(configuration, base + "messages.direction.nearby", "nearby")
        );
    }

    /**
     * The sound-name lookups pass no default to getString, so a missing key reaches parseSound as
     * null and picks the listed fallback. Volume and pitch do have defaults, and those match the
     * fallbacks given for non-finite values.
     */
    private static SoundSettings loadSounds(FileConfiguration configuration, String base) {
        return new SoundSettings(
                parseSound(configuration.getString(base + "sounds.created.sound"), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE),
                soundVolume(configuration.getDouble(base + "sounds.created.volume", 0.85D), 0.85F),
                soundPitch(configuration.getDouble(base + "sounds.created.pitch", 1.05D), 1.05F),
                parseSound(configuration.getString(base + "sounds.completed.sound"), Sound.UI_TOAST_CHALLENGE_COMPLETE),
                soundVolume(configuration.getDouble(base + "sounds.completed.volume", 0.90D), 0.90F),
                soundPitch(configuration.getDouble(base + "sounds.completed.pitch", 1.05D), 1.05F),
                parseSound(configuration.getString(base + "sounds.broken.sound"), Sound.BLOCK_CHAIN_BREAK),
                soundVolume(configuration.getDouble(base + "sounds.broken.volume", 0.80D), 0.80F),
                soundPitch(configuration.getDouble(base + "sounds.broken.pitch", 0.90D), 0.90F),
                parseSound(configuration.getString(base + "sounds.reveal.sound"), Sound.ENTITY_ENDERMAN_STARE),
                soundVolume(configuration.getDouble(base + "sounds.reveal.volume", 0.50D), 0.50F),
                soundPitch(configuration.getDouble(base + "sounds.reveal.pitch", 1.20D), 1.20F)
        );
    }

    /**
     * Tracking options; only the radius is bounded, with the same limits used in from.
     */
    public record TrackingSettings(boolean enabled, double radius, boolean compass, boolean actionBar) {
        public TrackingSettings {
            radius = finiteClamp(radius, 5.0D, 10000.0D, 160.0D);
        }
    }

    /**
     * Reveal options; both the distance and the tick duration are bounded.
     */
    public record RevealSettings(boolean enabled, double distance, int durationTicks) {
        public RevealSettings {
            distance = finiteClamp(distance, 2.0D, 256.0D, 12.0D);
            durationTicks = clamp(durationTicks, 1, 1200);
        }
    }

    /**
     * Trap-resistance options; the multiplier is bounded so it stays at or below 1.0.
     */
    public record TrapResistanceSettings(boolean enabled, double multiplier, boolean blockDamageEnabled) {
        public TrapResistanceSettings {
            multiplier = finiteClamp(multiplier, 0.05D, 1.0D, 0.80D);
        }
    }

    /**
     * Visual options; every numeric component is bounded, and the colour must not be null.
     */
    public record VisualSettings(
            boolean enabled,
            double renderDistance,
            long tickInterval,
            double waveAmplitude,
            double waveFrequency,
            int minPoints,
            Color color
    ) {
        public VisualSettings {
            renderDistance = finiteClamp(renderDistance, 4.0D, 256.0D, 32.0D);
            tickInterval = clamp(tickInterval, MIN_VISUAL_INTERVAL, MAX_VISUAL_INTERVAL);
            waveAmplitude = finiteClamp(waveAmplitude, 0.0D, 1.0D, 0.085D);
            waveFrequency = finiteClamp(waveFrequency, 0.0D, 100.0D, Math.PI * 3.0D);
            minPoints = clamp(minPoints, MIN_VISUAL_POINTS, MAX_VISUAL_POINTS);
            color = Objects.requireNonNull(color, "Visual color cannot be null");
        }
    }

    /**
     * Display strings for each thread event and for the compass directions; the compact
     * constructor turns any null into an empty string.
     */
    public record MessageSettings(
            String createdTitle,
            String createdSubtitle,
            String createdMessage,
            String hintMessage,
            String completedTitle,
            String completedSubtitle,
            String completedMessage,
            String breakOtherKillMessage,
            String breakExpiredMessage,
            String breakLogoutMessage,
            String actionBarDirectionMessage,
            String lostTitle,
            String directionNorth,
            String directionSouth,
            String directionEast,
            String directionWest,
            String directionNorthEast,
            String directionNorthWest,
            String directionSouthEast,
            String directionSouthWest,
            String directionNearby
    ) {
        public MessageSettings {
            createdTitle = safe(createdTitle);
            createdSubtitle = safe(createdSubtitle);
            createdMessage = safe(createdMessage);
            hintMessage = safe(hintMessage);
            completedTitle = safe(completedTitle);
            completedSubtitle = safe(completedSubtitle);
            completedMessage = safe(completedMessage);
            breakOtherKillMessage = safe(breakOtherKillMessage);
            breakExpiredMessage = safe(breakExpiredMessage);
            breakLogoutMessage = safe(breakLogoutMessage);
            actionBarDirectionMessage = safe(actionBarDirectionMessage);
            lostTitle = safe(lostTitle);
            directionNorth = safe(directionNorth);
            directionSouth = safe(directionSouth);
            directionEast = safe(directionEast);
            directionWest = safe(directionWest);
            directionNorthEast = safe(directionNorthEast);
            directionNorthWest = safe(directionNorthWest);
            directionSouthEast = safe(directionSouthEast);
            directionSouthWest = safe(directionSouthWest);
            directionNearby = safe(directionNearby);
        }
    }

    /**
     * Four sound events, each with a sound, a volume and a pitch. The sounds must not be null,
     * while volume and pitch are clamped in the same way as in loadSounds.
     */
    public record SoundSettings(
            Sound createdSound,
            float createdVolume,
            float createdPitch,
            Sound completedSound,
            float completedVolume,
            float completedPitch,
            Sound brokenSound,
            float brokenVolume,
            float brokenPitch,
            Sound revealSound,
            float revealVolume,
            float revealPitch
    ) {
        public SoundSettings {
            createdSound = Objects.requireNonNull(createdSound, "Created sound cannot be null");
            completedSound = Objects.requireNonNull(completedSound, "Completed sound cannot be null");
            brokenSound = Objects.requireNonNull(brokenSound, "Broken sound cannot be null");
            revealSound = Objects.requireNonNull(revealSound, "Reveal sound cannot be null");
            // Floats widen to double on the way into soundVolume and soundPitch, so the same
            // clamping helpers serve both from and direct construction.
            createdVolume = soundVolume(createdVolume, 0.85F);
            createdPitch = soundPitch(createdPitch, 1.05F);
            completedVolume = soundVolume(completedVolume, 0.90F);
            completedPitch = soundPitch(completedPitch, 1.05F);
            brokenVolume = soundVolume(brokenVolume, 0.80F);
            brokenPitch = soundPitch(brokenPitch, 0.90F);
            revealVolume = soundVolume(revealVolume, 0.50F);
            revealPitch = soundPitch(revealPitch, 1.20F);
        }
    }

    /**
     * The explicit null check also covers a key that exists but holds a null value, which can make
     * getString return null even when a fallback is given.
     */
    private static String color(FileConfiguration configuration, String path, String fallback) {
        String value = configuration.getString(path, fallback);
        return ColorUtils.color(value == null ? fallback : value);
    }

    /**
     * Accepts constant names in any case and with surrounding spaces, so " block_chain_break "
     * resolves to BLOCK_CHAIN_BREAK.
     */
    private static Sound parseSound(String input, Sound fallback) {
        if (input == null || input.isBlank()) {
            return fallback;
        }
        try {
            // Locale.ROOT keeps the upper-casing independent of the server's default locale, so
            // letters such as i are not changed by locale-specific rules.
            return Sound.valueOf(input.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Replaces null with an empty string so that consumers of MessageSettings never need their own
     * null checks.
     */
    private static String safe(String value) {
        return Objects.requireNonNullElse(value, "");
    }

    /**
     * Applies the upper limit first and then the lower one, e.g. clamp(300, 5, 86400) returns 300
     * and clamp(-1, 1, 1200) returns 1.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Long variant used for the visual tick interval, e.g. a value of 0 becomes 2 and 5000 becomes
     * 1200.
     */
    private static long clamp(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Finite values are clamped, but NaN and the infinities return the fallback instead. Without
     * this check, Math.min and Math.max would carry NaN through unchanged.
     */
    private static double finiteClamp(double value, double minimum, double maximum, double fallback) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Volume is limited to the range 0.0 to 10.0 before narrowing to float, so 12.5 becomes 10.0.
     * NaN or an infinity returns the given fallback.
     */
    private static float soundVolume(double value, float fallback) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return (float) Math.max(0.0D, Math.min(10.0D, value));
    }

    /**
     * Pitch is limited to the range 0.0 to 2.0, so 3.0 becomes 2.0 and -1.0 becomes 0.0. A
     * non-finite input returns the fallback.
     */
    private static float soundPitch(double value, float fallback) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return (float) Math.max(0.0D, Math.min(2.0D, value));
    }
}
