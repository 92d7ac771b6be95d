/*
 * Stand-in for the JDK's old JPEG decoding settings (com.sun.image.codec.jpeg), which later JDKs
 * dropped and no registry serves. metadata-extractor names this type in one of its methods, so it
 * must exist to compile against that library; nothing here uses it.
 */
package com.sun.image.codec.jpeg;

/**
 * The settings of a JPEG decoder.
 */
public interface JPEGDecodeParam {
}
