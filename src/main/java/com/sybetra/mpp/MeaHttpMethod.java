/*
 * HTTP methods the requests use; POST is the only one.
 */
package com.sybetra.mpp;

enum MeaHttpMethod {
    POST
}
