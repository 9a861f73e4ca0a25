// Stand-in for the Facebook SDK: a Graph request's HTTP method; the real service is not rebuilt.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
