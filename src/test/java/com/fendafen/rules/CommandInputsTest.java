/*
 * Checks that CommandInputs.parseDuration turns one whole amount plus one unit (s, m, h or d, in
 * either case, outer spaces ignored) into a Duration.
 */
package com.fendafen.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class CommandInputsTest {
    @Test
    void durationsTakeOneWholeAmountAndOneUnit() {
        assertEquals(Duration.ofSeconds(30), CommandInputs.parseDuration("30s"));
        assertEquals(Duration.ofMinutes(10), CommandInputs.parseDuration(" 10M "));
        assertEquals(Duration.ofHours(2), CommandInputs.parseDuration("2h"));
        assertEquals(Duration.ofDays(365), CommandInputs.parseDuration("365d"));
        // Refused: a leading zero, a missing unit or amount, the unit w and a sign; each input is
        // passed as the failure message.
        for (String refused : new String[] {"05m", "10", "m", "1w", "-1s"}) {
            assertThrows(IllegalArgumentException.class, () -> CommandInputs.parseDuration(refused), refused);
        }
        assertThrows(IllegalArgumentException.class, () -> CommandInputs.parseDuration(null));
    }
}
