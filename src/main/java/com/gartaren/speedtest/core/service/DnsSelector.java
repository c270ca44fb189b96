/*
 * Plugs into OkHttp as its resolver so connection attempts reach IPv6 addresses before IPv4 ones,
 * since OkHttp tries addresses in the order returned.
 */
package com.gartaren.speedtest.core.service;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * Resolves with the system resolver and reorders the addresses as the mode asks.
 */
public class DnsSelector implements Dns {
    /**
     * The only mode, and lookup always applies its order.
     */
    public enum Mode {
        IPV6_FIRST
    }

    private final Mode mode;

    public DnsSelector(Mode mode) {
        this.mode = mode;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // An UnknownHostException from the system lookup passes straight to the caller.
        List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
        // IPV6_FIRST: IPv6 addresses first, then the others, each group in the resolver's order.
        List<InetAddress> result = new ArrayList<>();
        for (InetAddress address : addresses) {
            if (address instanceof Inet6Address) result.add(address);
        }
        for (InetAddress address : addresses) {
            if (!(address instanceof Inet6Address)) result.add(address);
        }
        return result;
    }
}
