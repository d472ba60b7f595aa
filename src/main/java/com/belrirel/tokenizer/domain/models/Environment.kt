/*
 * Lists two environment choices, Production and Sandbox, as enum constants.
 */
package com.belrirel.tokenizer.domain.models

enum class Environment {
    Production,
    Sandbox
}
