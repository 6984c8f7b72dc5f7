/*
 * Bounds a signed change to a value so that the value stays in a range.
 */
package app.text;

public final class Clamp {

    private Clamp() {
    }

    /**
     * The step that moves current by add - sub without leaving [min, max]: positive when add is
     * larger, so the caller adds it, otherwise the size of the step, which the caller subtracts.
     */
    public static int clamp(int add, int sub, long min, long max, int current) {
        // For example, add 5, sub 2, current 8 and max 10 give next 10 and a step of 2 to add. Add
        // 1, sub 4, current 2 and min 0 give next 0 and a step of 2 to subtract.
        long next = Math.max(min, Math.min(max, (long) current + add - sub));
        return (int) (add > sub ? next - current : current - next);
    }
}
