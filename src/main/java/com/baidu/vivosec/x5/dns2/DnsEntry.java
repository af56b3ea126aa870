/*
 * Lists the DNS record types this resolver knows, each with its wire code. fromCode compares only
 * the low 16 bits of the code. For example, 28 gives AAAA, while 99 gives UNKNOWN.
 */
package com.baidu.vivosec.x5.dns2;

/** What a question and a resource record of a DNS message share: the record type. */
public abstract class DnsEntry {
  public enum Type {
    A(1), NS(2), CNAME(5), SOA(6), PTR(12), MX(15), TXT(16), AAAA(28), SRV(33), ANY(255), UNKNOWN(0);

    public final int code;

    Type(int code) {
      this.code = code;
    }

    // Types this resolver does not know come back as UNKNOWN
    public static Type fromCode(int code) {
      for (Type t : values())
        if (t.code == (code & 0xffff))
          return t;
      return UNKNOWN;
    }
  }
}
