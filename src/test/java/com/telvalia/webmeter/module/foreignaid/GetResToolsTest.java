/*
 * Checks that the page count rounds up: 21 rows at 10 per page need 3 pages, while 20 rows fill
 * exactly 2.
 */
package com.telvalia.webmeter.module.foreignaid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GetResToolsTest {

    @Test
    void countsAPartialLastPage() {
        assertEquals(3, GetResTools.getTotalPages(21, 10));
        assertEquals(2, GetResTools.getTotalPages(20, 10));
    }
}
