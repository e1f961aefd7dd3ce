/*
 * Empty final class with no fields, methods or declared constructor.
 */
package com.mivorio.dev137436.app333355;

public final class Placeholder {
}
