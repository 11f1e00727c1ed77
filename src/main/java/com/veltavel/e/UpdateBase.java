/*
 * An empty package-private class with no fields or methods.
 */
package com.veltavel.e;

class UpdateBase {
}
