/*
 * Pure price comparisons that set an alarm's direction and decide whether it has been reached.
 */
package com.quamelia.wallet;

final class AlarmThreshold {
    /**
     * A target equal to the current price arms as below.
     */
    static String armDirection(double current, double target) { return target > current ? "above" : "below"; }
    static boolean armMatched(double current, double target) { return current == target; }
    /**
     * A price counts as fresh when it is less than 60 s old and no more than 10 s ahead of now.
     */
    static boolean fresh(double price, long timestamp, long now) { return Double.isFinite(price) && price > 0 && timestamp > 0 && now - timestamp < 60000 && timestamp <= now + 10000; }
    static boolean matches(String direction, double current, double target) { return Double.isFinite(current) && current > 0 && Double.isFinite(target) && target > 0 && ("above".equals(direction) ? current >= target : "below".equals(direction) && current <= target); }
}
