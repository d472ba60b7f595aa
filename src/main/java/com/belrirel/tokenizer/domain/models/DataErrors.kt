/*
 * Declares DataErrors as an empty singleton object with no members.
 */
package com.belrirel.tokenizer.domain.models

object DataErrors
