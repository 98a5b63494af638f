/*
 * Empty abstract base that PdfTrailer extends; it declares no members.
 */
package com.garvalio.pdf;

public abstract class PdfObject {
}
