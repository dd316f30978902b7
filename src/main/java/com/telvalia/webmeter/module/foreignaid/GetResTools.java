/*
 * Counts pages by rounding total divided by pageSize up; for example, 25 items at 10 per page give
 * 3.
 */
package com.telvalia.webmeter.module.foreignaid;

import org.apache.log4j.Logger;

public class GetResTools {

    private static final Logger LOGGER = Logger.getLogger(GetResTools.class);

    public static int getTotalPages(int total, int pageSize) {
        return (int) Math.ceil((double) total / pageSize);
    }
}
