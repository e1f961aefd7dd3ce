package com.mivorio.dev137436.app333355;

/**
 * Held by the radio screen while the cache service is bound; it carries no state of its own.
 */
final class DialogHelper {
}
