/*
 * Writes a backup file by hand whose treatment puts a three-byte UTF-8 character across byte 8192,
 * and checks FileStorage decodes it back unchanged.
 */
package com.amazon.mwl.sdk.restricted.repository;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStorageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void multiByteCharacterAcrossTheBufferBoundaryLoadsIntact() throws Exception {
		String head = "{\"session_info\":{\"app_version\":\"1\",\"session_id\":\"s\",\"marketplace_id\":\"m\"},"
				+ "\"weblabs\":[{\"weblab\":\"W_1\",\"allocation_version\":\"1\",\"may_trigger\":true,"
				+ "\"client_trigger\":false,\"date_modified\":0,\"date_expiry\":0,\"treatment\":\"";
		StringBuilder treatment = new StringBuilder();
		// Head and padding are plain ASCII, so the character count equals the byte count.
		while (head.length() + treatment.length() < 8191) {
			treatment.append('a');
		}
		// The three bytes of the euro sign take bytes 8191 to 8193.
		treatment.append('\u20ac').append("bcd");
		OutputStream out = new FileOutputStream(new File(folder.getRoot(), "app_weblabs.json"));
		out.write((head + treatment + "\"}]}").getBytes(Charset.forName("UTF-8")));
		out.close();

		// Opened with the name " App " yet reads app_weblabs.json, so the name is trimmed and
		// lowercased into the file name.
		StorageData data = new FileStorage(folder.getRoot(), " App ").loadData();
		assertEquals(treatment.toString(), data.getWeblabs().get("W_1").getTreatment());
	}
}
