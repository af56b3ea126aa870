/*
 * Resolves a hostname to address strings by sending one recursive query over UDP to a configured
 * DNS server and reading its reply. The constructor fixes the server and, from its address family,
 * whether AAAA or A is asked for. resolve then opens a fresh socket in the shared field, sends,
 * waits for a reply with the same transaction id, parses it with DnsMessage and keeps only A and
 * AAAA answers. Every failure is logged or printed and the addresses collected so far are
 * returned, usually an empty list.
 */
package com.baidu.vivosec.x5.dns2;

import android.content.Context;

import com.baidu.vivosec.x5.device.AppLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DnsResolver {

    private Boolean useIpv6 = false;
    private String dnsServer = "114.114.114.114";
    private InetAddress serverAddress;
    private Context context;
    private DatagramSocket socket;
    private String ipVersion;

    public DnsResolver(String publicDNSIP){
        super();
        // If the server string cannot be resolved, the exception is only logged, and
        // serverAddress, useIpv6 and ipVersion keep their defaults.
        try {
            dnsServer = publicDNSIP;
            serverAddress = InetAddress.getByName(dnsServer);
            useIpv6 = serverAddress instanceof Inet6Address;
            if (useIpv6){
                ipVersion = "IPv6";
            } else {
                ipVersion = "IPv4";
            }
            AppLogger.log(ipVersion+" publicDnsIP = "+publicDNSIP);
        }catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
    }

    public DnsResolver( Context context, String publicDNSIP ) {
        this(publicDNSIP);
        this.context = context;
    }

    public List<String> resolve( String hostName ) {
        List<String> result = new ArrayList<>();
        try {
            openSocket();
            // The record type follows the server's address family, not the host's: an IPv6 server
            // is always sent an AAAA query.
            DnsEntry.Type queryType = useIpv6 ? DnsEntry.Type.AAAA : DnsEntry.Type.A;
            DnsMessage requestMessage = new DnsMessage(hostName, queryType);
            byte[] requestData = requestMessage.toBytes();
            DatagramPacket request = new DatagramPacket(requestData,
                    requestData.length, serverAddress, 53);
            AppLogger.log(ipVersion + " Sending Request: " + requestMessage);
            // connected: only the server's packets are received
            socket.connect(serverAddress, 53);
            socket.send(request);
            AppLogger.log(ipVersion + " Request Sent");
            DatagramPacket response = new DatagramPacket(new byte[4096],
                    4096);
             try {
                 // a reply to another query (another transaction id) is passed over
                 do {
                     // Each receive waits at most the three-second timeout set in openSocket. A
                     // timeout throws, ends the loop and is caught below, so a packet with another
                     // id restarts the wait rather than ending it.
                     socket.receive(response);
                 } while (response.getLength() < 2 || response.getData()[0] != requestData[0]
                         || response.getData()[1] != requestData[1]);
                 AppLogger.log(ipVersion + " Received. Processing...");
                 try {
                     DnsMessage responseMessage = new DnsMessage(response.getData(), response.getOffset(),
                             response.getLength());
                     LinkedList<DnsRecord> answers = responseMessage.getAnswers();
                     Iterator<DnsRecord> answerIterator = answers.iterator();
                     while (answerIterator.hasNext()) {
                         DnsRecord answer = answerIterator.next();
                         if (answer.type == DnsEntry.Type.A) {
                             AppLogger.log(ipVersion + " answer: " + answer);
                             // rdataText comes from InetAddress.toString, which starts with a
                             // slash for an address built without a lookup; removing it leaves the
                             // bare address literal.
                             result.add(answer.getRdataText().replace("/", ""));
                         } else if (answer.type == DnsEntry.Type.AAAA) {
                             AppLogger.log(ipVersion + " answer: " + answer);
                             result.add(answer.getRdataText().replace("/", ""));
                         } else {
                             AppLogger.log(ipVersion + " Other response type : " + answer.type);
                         }
                     }
                     AppLogger.log(ipVersion + " responseMsg: " + responseMessage);
                 } catch (Throwable t) {
                     AppLogger.logThrowable(t);
                 }
             }catch (Throwable e){
                 AppLogger.logThrowable(e);
             }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The socket is closed on every path, including timeouts and parse errors, since each
            // call opens its own.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }
        return result;
    }

    private void openSocket() {
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(3000);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
