/*
 * Checks image deletion results, the date prefix used for serial numbers, and MyBase64Utils.encode
 * on a one-key JSON object.
 */
package com.telvalia.webmeter.module.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TicketToolsTest {

    @Test
    void deletesImagesAndFormatsSerialDates() throws Exception {
        File image = Files.createTempFile("ticket", ".png").toFile();
        assertEquals("success", new DeleteImage().delete(image.getPath()));
        // Deleting the same path a second time reports notExists instead of throwing.
        assertEquals("notExists", new DeleteImage().delete(image.getPath()));
        // Only the digits of the date part are kept; the time is dropped.
        assertEquals("20200427", new FormatDateStrForSerialNumber().modifyString("2020-04-27 09:50:00"));
        // For an object with a single key "a" set to 1, the result is the text "1".
        assertEquals("1", new MyBase64Utils().encode(new JSONObject().put("a", 1)));
    }
}
