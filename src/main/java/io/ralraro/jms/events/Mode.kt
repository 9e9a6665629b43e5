/*
 * Lists the operating modes; MOCK is the only one defined.
 */
package io.ralraro.jms.events

enum class Mode {
    MOCK;
}
