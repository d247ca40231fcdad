/**
 * Draws an integer as a row of sprite frames, one per character, using a per-slot frame array that
 * setValue, adjust and updateClock fill and that blit, draw and drawOnCanvas walk. Slot 0 holds
 * the sign and the later slots hold digits, most significant first. In mode 2 the four slots
 * instead show a countdown as minutes, separator and two seconds digits. Mode 1 right-aligns the
 * number on x, while the other modes start at x. Each drawing method moves x by spacing per
 * character and restores it afterwards.
 */
public class Counter extends Sprite {
    private int max;
    private int count;
    private int spacing;
    private int value;
    private int mode;
    private int[] digits;

    public Counter(String resId, int digitCount, int initialValue, int spacing, int x, int y, int mode, int visible) {
        super(resId, visible);
        setup(digitCount, initialValue, spacing, x, y, mode);
    }

    public Counter(Sprite template, int digitCount, int initialValue, int spacing, int x, int y, int mode, int visible) {
        super(template, visible);
        setup(digitCount, initialValue, spacing, x, y, mode);
    }

    public Counter(String resId, int digitCount, int initialValue, int frameWidth, int x, int y, int mode, int visible, boolean cacheImage) {
        super(resId, frameWidth, visible, cacheImage);
        // Spacing is frameWidth plus one, leaving a one-pixel gap between characters.
        setup(digitCount, initialValue, frameWidth + 1, x, y, mode);
    }

    public Counter(Sprite template, int digitCount, int initialValue, int frameWidth, int x, int y, int mode, int visible, boolean cacheImage) {
        super(template, frameWidth, visible, cacheImage);
        setup(digitCount, initialValue, frameWidth + 1, x, y, mode);
    }

    private void setup(int size, int initialValue, int spacing, int x, int y, int mode) {
        this.count = size;
        this.digits = new int[count];
        this.spacing = spacing;
        this.mode = mode;
        // In mode 2 the initial value is the countdown length in seconds and is kept as max; the
        // slots stay 0 (blank) until updateClock runs.
        if (this.mode == 2) {
            this.max = initialValue;
        } else {
            setValue(initialValue);
            // Otherwise max is the largest number that fits the count-1 digit slots after the sign
            // slot: count 5 gives 10^4 - 1 = 9999.
            int n1 = 1;
            for (int i = 1; i < count; i++) {
                n1 *= 10;
            }
            max = n1 - 1;
        }
        super.setPosition(x, y);
    }

    public void setValue(int value) {
        this.value = value;
        updateDigits();
    }

    public int adjust(int by) {
        value += by;
        // countDigits counts the minus sign, so a positive result is clamped once it reaches count
        // characters and a negative one only when it exceeds count: with count 5, 10000 becomes
        // 9999 and -10000 (six characters) becomes -9999.
        int n = countDigits(value);
        if (value > 0 && n >= count) {
            value = max;
        } else if (value < 0 && n > count) {
            value = -max;
        }
        updateDigits();
        return value;
    }

    public int getValue() {
        return value;
    }

    public int getMax() {
        return max;
    }

    // Frame 0 is blank, 1..10 are digits 0..9, 12 is the minus sign
    private void updateDigits() {
        // Digits are written from the least significant at slot pos back to slot 1, so 305 gives
        // slots 1, 2, 3 = frames 4, 1, 6; slots after pos are blanked so a shorter new value
        // leaves no stale digits.
        int v = value;
        if (v < 0) {
            v = -v;
            digits[0] = 12;
        } else {
            digits[0] = 0;
        }
        int pos = countDigits(v);
        for (int i = pos; i >= 1; i--) {
            digits[i] = 1 + v % 10;
            v /= 10;
        }
        for (int i = pos + 1; i < count; i++) {
            digits[i] = 0;
        }
    }

    // Shows remaining time as m:ss and blinks during the last ten seconds
    public boolean updateClock() {
        // Counts down in half-second units from twice max since BaseScreen.startTime, which must
        // be set first; after 1 s this is 180 - 2 = 178 for max 90, halved to 89 seconds left, and
        // clamped at 0.
        int halfSeconds = (max << 1) - (int) ((System.currentTimeMillis() - BaseScreen.startTime) / 500);
        value = halfSeconds >> 1;
        if (value < 0) {
            value = 0;
        }
        int remaining = value;
        // Minutes take a single slot, so the layout covers up to 9:59; 90 seconds gives frames 2,
        // 11, 4, 1, i.e. 1:30.
        digits[0] = 1 + remaining / 60;
        remaining %= 60;
        digits[1] = 11;
        digits[2] = 1 + remaining / 10;
        digits[3] = 1 + remaining % 10;
        // With ten seconds or less left, every even half-second blanks all four slots, so the
        // clock blinks once per second.
        if (value <= 10 && halfSeconds % 2 == 0) {
            for (int i = 0; i < 4; i++) {
                digits[i] = 0;
            }
        }
        return value == 0;
    }

    /**
     * Returns the decimal digit count plus one for a minus sign; 0 counts as one digit and -42 as
     * three.
     */
    private int countDigits(int n) {
        int len = 0;
        if (n < 0) {
            n = -n;
            len = 1;
        }

        do {
            n /= 10;
            ++len;
        } while (n != 0);

        return len;
    }

    public void blit() {
        int x1 = x;
        int n = count;
        int pos = 0;
        // Outside mode 2 only the value's own characters are drawn, starting at slot 1 when slot 0
        // is blank, so -42 draws slots 0 to 2 and 42 draws slots 1 to 2; mode 2 draws all count
        // slots.
        if (mode != 2) {
            n = countDigits(value);
            pos = digits[0] == 0 ? 1 : 0;
        }

        // Mode 1 shifts the start left by (n-1) spacings so that the last character lands on the
        // stored x.
        if (mode == 1) {
            x = x1 - (n - 1) * spacing;
        }

        do {
            super.setFrame(digits[pos]);
            super.blit();
            x += spacing;
            ++pos;
        } while (--n != 0);

        // The sprite's own x serves as the per-character position, so it must be put back for the
        // next draw.
        x = x1;
    }

    public void draw() {
        int x1 = x;
        int n = count;
        int pos = 0;
        // Same slot selection and alignment as blit, rendering each character through the
        // superclass draw.
        if (mode != 2) {
            n = countDigits(value);
            pos = digits[0] == 0 ? 1 : 0;
        }

        if (mode == 1) {
            x = x1 - (n - 1) * spacing;
        }

        do {
            super.setFrame(digits[pos]);
            super.draw();
            x += spacing;
            ++pos;
        } while (--n != 0);

        x = x1;
    }

    public void drawOnCanvas() {
        int x1 = x;
        int n = count;
        int pos = 0;
        // Same slot selection and alignment as blit, rendering each character through the
        // superclass drawOnCanvas.
        if (mode != 2) {
            n = countDigits(value);
            pos = digits[0] == 0 ? 1 : 0;
        }

        if (mode == 1) {
            x = x1 - (n - 1) * spacing;
        }

        do {
            super.setFrame(digits[pos]);
            super.drawOnCanvas();
            x += spacing;
            ++pos;
        } while (--n != 0);

        x = x1;
    }
}
