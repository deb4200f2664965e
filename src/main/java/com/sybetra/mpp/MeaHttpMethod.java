package com.sybetra.mpp;

enum MeaHttpMethod {
    GET, POST
}
