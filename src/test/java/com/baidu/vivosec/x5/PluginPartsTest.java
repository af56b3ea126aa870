/*
 * Tests two parts on their own: the on-disk DNS cache, keyed by domain and network type, and the
 * DNS wire-format message codec. The cache test uses the model record built from JSON. The codec
 * test reads answers as dns2 records. These are two unrelated classes that share the name
 * DnsRecord.
 */
package com.baidu.vivosec.x5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.sec.SecTestSupport;
import com.baidu.vivosec.x5.core.DnsCacheDb;
import com.baidu.vivosec.x5.dns2.DnsEntry;
import com.baidu.vivosec.x5.dns2.DnsMessage;
import com.baidu.vivosec.x5.dns2.DnsRecord;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginPartsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SecTestSupport.start();
        SecTestSupport.resetSingleton(DnsCacheDb.class);
    }

    private static com.baidu.vivosec.x5.model.DnsRecord record(String host, int type, String... ips) throws Exception {
        // The record is built from JSON holding the addresses and a ttl of 60, then given its
        // network type separately.
        JSONObject jo = new JSONObject().put("ips", new org.json.JSONArray(Arrays.asList(ips))).put("ttl", 60);
        com.baidu.vivosec.x5.model.DnsRecord r = new com.baidu.vivosec.x5.model.DnsRecord(host, jo);
        r.type = type;
        return r;
    }

    @Test
    public void cacheDbKeepsOneRecordPerDomainAndNetworkType() throws Exception {
        DnsCacheDb db = DnsCacheDb.getInstance(app);
        db.insertRecord(record("a.example", 1, "10.0.0.1", "10.0.0.2"));
        db.insertRecord(record("a.example", 4, "10.0.4.1"));
        com.baidu.vivosec.x5.model.DnsRecord read = db.queryRecord("a.example", 1);
        assertArrayEquals(new String[]{"10.0.0.1", "10.0.0.2"}, read.ips);
        assertEquals(60, read.ttl);
        assertTrue(read.expireTime > System.currentTimeMillis());

        // Inserting again for the same domain and type replaces the record, while the type-4
        // record of that domain stays; a domain never stored gives null.
        db.insertRecord(record("a.example", 1, "10.0.0.9"));
        assertArrayEquals(new String[]{"10.0.0.9"}, db.queryRecord("a.example", 1).ips);
        assertArrayEquals(new String[]{"10.0.4.1"}, db.queryRecord("a.example", 4).ips);
        assertNull(db.queryRecord("it's.example", 1));

        // saveIps likewise replaces the list for a domain and type instead of adding to it.
        db.saveIps("b.example", Arrays.asList("10.1.0.1", "10.1.0.2"), 1);
        db.saveIps("b.example", Arrays.asList("10.1.0.3"), 1);
        List<String> b = db.loadIpsByType(1).get("b.example");
        assertEquals(Arrays.asList("10.1.0.3"), b);

        // deleteById takes the rowId read back from the cache. deleteAll then returns a positive
        // count because the type-1 record is still there.
        db.deleteById(db.queryRecord("a.example", 4).rowId);
        assertNull(db.queryRecord("a.example", 4));
        assertTrue(db.deleteAll() > 0);
        assertNull(db.queryRecord("a.example", 1));
    }

    @Test
    public void dnsMessageQueryRoundTripsAndCompressedAnswersParse() throws Exception {
        DnsMessage query = new DnsMessage("www.example.com", DnsEntry.Type.AAAA);
        byte[] bytes = query.toBytes();
        assertEquals(query.serializedLength(), bytes.length);
        // The count is 12 header bytes, plus 17 for the name, plus 4 for type and class. The name
        // is the labels 3, 7 and 3, each led by a length byte, plus the closing zero: 3+7+3+3+1 =
        // 17.
        assertEquals(12 + 17 + 4, bytes.length);
        assertEquals(1, bytes[2]); // recursion desired
        // Parsing the bytes back yields the same toString, so encoding and decoding agree.
        assertEquals(query.toString(), new DnsMessage(bytes, 0, bytes.length).toString());

        // an answer: the question, then an A and an AAAA record whose names point back at it
        byte[] head = {0, 7, (byte) 0x81, (byte) 0x80, 0, 1, 0, 2, 0, 0, 0, 0};
        byte[] question = {3, 'w', 'w', 'w', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0, 0, 1, 0, 1};
        byte[] a = {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 93, (byte) 184, (byte) 216, 34};
        byte[] aaaa = {(byte) 0xc0, 12, 0, 28, 0, 1, 0, 0, 0, 60, 0, 16,
                0x26, 0x06, 0x28, 0, 0x02, 0x20, 0, 1, 0x02, 0x48, 0x18, (byte) 0x93, 0x25, (byte) 0xc8, 0x19, 0x46};
        byte[] msg = new byte[3 + head.length + question.length + a.length + aaaa.length];
        // Three leading bytes make the parser honour the given offset. The answers' names must
        // still come out as the question's name, so name offsets inside the message count from the
        // message's start, not the buffer's.
        int pos = 3; // the message may start inside a larger buffer
        for (byte[] part : new byte[][]{head, question, a, aaaa}) {
            System.arraycopy(part, 0, msg, pos, part.length);
            pos += part.length;
        }
        List<DnsRecord> answers = new DnsMessage(msg, 3, msg.length - 3).getAnswers();
        assertEquals(2, answers.size());
        assertEquals("www.example.com", answers.get(0).name);
        assertEquals(DnsEntry.Type.A, answers.get(0).type);
        assertEquals("/93.184.216.34", answers.get(0).getRdataText());
        assertEquals(DnsEntry.Type.AAAA, answers.get(1).type);
        assertEquals("/2606:2800:220:1:248:1893:25c8:1946", answers.get(1).getRdataText());
    }
}
