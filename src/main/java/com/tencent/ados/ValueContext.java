package com.tencent.ados;

/**
 * Where a Deserializer is called from; it carries nothing yet.
 */
public class ValueContext {
}
