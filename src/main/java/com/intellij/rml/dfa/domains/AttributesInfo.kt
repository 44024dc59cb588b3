/*
 * Tracks how many attributes a domain type holds and how many bits encode them. Adding attributes
 * raises the bit length in steps of two while capacity is below twice the count, and a
 * fixed-length type or one past the maximum throws instead. Only the count and bit length are
 * saved and restored.
 */
package com.intellij.rml.dfa.domains

import com.intellij.rml.dfa.summaries.DFAInternalException
import com.intellij.rml.dfa.ui.Messages
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class AttributesInfo(val domainType: DomainType, var numOfAttributes: Int, var bitLength: Int) {

  fun addAttribute(): Int {
    numOfAttributes++
    if ((1 shl bitLength) < numOfAttributes * 2) extendDomainType()
    return numOfAttributes - 1
  }

  fun addAttributes(attributesCnt: Int) {
    numOfAttributes += attributesCnt
    while ((1 shl bitLength) < numOfAttributes * 2) extendDomainType()
  }

  private fun extendDomainType() {
    this.bitLength += BIT_LENGTH_INCREASE_STEP

    // a domain with a fixed bit length cannot grow
    if (this.bitLength > DomainType.MAX_DOMAIN_LENGTH || domainType.fixedBitLength != -1)
      throw DFAInternalException(Messages.getString(DomainType::class.java.name + "-1"))
  }

  fun serialize(out: ObjectOutputStream) {
    out.writeInt(numOfAttributes)
    out.writeInt(bitLength)
  }

  fun deserialize(`in`: ObjectInputStream) {
    // Reads in the order serialize writes; domainType stays as constructed.
    numOfAttributes = `in`.readInt()
    bitLength = `in`.readInt()
  }

  companion object {

    private const val START_BIT_LENGTH = 4
    private const val BIT_LENGTH_INCREASE_STEP = 2

    fun create(domainType: DomainType): AttributesInfo {
      if (domainType.fixedBitLength != -1) {
        // A fixed-length type starts with its count equal to its capacity, so any later addition
        // throws.
        return AttributesInfo(domainType, 1 shl domainType.fixedBitLength, domainType.fixedBitLength)
      } else {
        return AttributesInfo(domainType, 0, START_BIT_LENGTH)
      }
    }

    fun create(info: AttributesInfo): AttributesInfo {
      return AttributesInfo(info.domainType, info.numOfAttributes, info.bitLength)
    }

  }

}
