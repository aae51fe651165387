package com.valtenor.sdk;

/* package */class BCInternalDefinitions {
}
