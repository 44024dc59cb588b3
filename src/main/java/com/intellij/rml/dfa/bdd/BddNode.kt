/*
 * Represents a binary decision diagram node as a plain integer handle and implements set
 * operations, quantification, renaming and bit-vector tuple encoding over such diagrams. Each
 * public method takes a BddManager, and usually a Cancellation, brings them and the manager's
 * nodeDataStorage into scope as context receivers, and delegates to a private recursive twin. The
 * recursions read a node's variable and low and high children through dereferenceNodeData and
 * rebuild results through lookupNode, and many memoize answers in the manager's op caches. Smaller
 * variable indices sit nearer the root, and ids 0 and 1 are the false and true terminals. The
 * companion object builds basic diagrams such as single tuples, equalities and less-than bounds.
 */
package com.intellij.rml.dfa.bdd

import com.intellij.openapi.util.Ref
import com.intellij.rml.dfa.Cancellation
import com.intellij.rml.dfa.summaries.BDDException
import com.intellij.rml.dfa.ui.Messages

/**
 * As an inline value class a node is only its Int id at runtime, so it has meaning only together
 * with the manager whose storage that id indexes; migrate is the way to carry it into another
 * manager.
 */
@JvmInline
value class BddNode(val id: Int) {

  /**
   * The public entry points differ only in which private operation they call; the nested with
   * blocks supply the context receivers that the private versions declare.
   */
  fun complement(manager: BddManager, cancellation: Cancellation): BddNode =
    with(cancellation) { with(manager) { with(nodeDataStorage) { complement() } } }

  fun unite(manager: BddManager, node: BddNode, cancellation: Cancellation): BddNode =
    with(cancellation) { with(manager) { with(nodeDataStorage) { unite(node) } } }

  fun subtract(manager: BddManager, node: BddNode, cancellation: Cancellation): BddNode =
    with(cancellation) { with(manager) { with(nodeDataStorage) { subtract(node) } } }

  fun intersect(manager: BddManager, node: BddNode, cancellation: Cancellation): BddNode =
    with(cancellation) { with(manager) { with(nodeDataStorage) { intersect(node) } } }

  /**
   * Quantifies away the single variable delVar, while the overload below removes the whole range
   * firstVar until firstVar + length.
   */
  fun exists(manager: BddManager, delVar: Int, cancellation: Cancellation): BddNode {
    return with(cancellation) { with(manager) { with(nodeDataStorage) { exists(delVar) } } }
  }

  fun exists(
    manager: BddManager,
    firstVar: Int,
    length: Int,
    cancellation: Cancellation,
  ): BddNode {
    return with(cancellation) { with(manager) { with(nodeDataStorage) { exists(firstVar, length) } } }
  }

  /**
   * This query takes no Cancellation because its private version declares only the manager and
   * storage contexts.
   */
  fun testVars(
    manager: BddManager,
    firstVar: Int,
    length: Int,
  ): Boolean {
    return with(manager) { with(nodeDataStorage) { testVars(firstVar, length) } }
  }

  fun rename(
    manager: BddManager,
    firstVar: Int,
    length: Int,
    varOffset: Int,
    cancellation: Cancellation,
  ): BddNode {
    return with(cancellation) { with(manager) { with(nodeDataStorage) { rename(firstVar, length, varOffset) } } }
  }

  fun relprod(manager: BddManager, node: BddNode, firstVar: Int, length: Int, cancellation: Cancellation): BddNode =
    with(cancellation) { with(manager) { with(nodeDataStorage) { relprod(node, firstVar, length) } } }

  fun disjoin(manager: BddManager, splitVar: Int): List<BddNode> =
    with(manager) { with(nodeDataStorage) { disjoin(splitVar) } }


  fun generateCondition(manager: BddManager): Predicate =
    with(manager) { with(nodeDataStorage) { generateCondition() } }

  fun superset(manager: BddManager, node: BddNode, cancellation: Cancellation): Boolean =
    with(cancellation) { with(manager) { with(nodeDataStorage) { superset(node) } } }


  fun addTuple(manager: BddManager, starts: IntArray, lengths: IntArray, values: IntArray): BddNode =
    with(manager) { with(nodeDataStorage) { addTuple(starts, lengths, values) } }


  fun getNTuples(manager: BddManager, starts: IntArray, lengths: IntArray, limits: IntArray, n: Int): Array<IntArray> =
    with(manager) { with(nodeDataStorage) { getNTuples(starts, lengths, limits, n) } }


  fun getNumOfTuples(manager: BddManager, starts: IntArray, lengths: IntArray, limits: IntArray): Int =
    with(manager) { with(nodeDataStorage) { getNumOfTuples(starts, lengths, limits) } }

  fun countReachableNodes(manager: BddManager): Long =
    with(manager) { with(nodeDataStorage) { countReachableNodes() } }


  fun addOrder(manager: BddManager, starts: IntArray, lengths: IntArray, startingFrom: Int, max: Int): BddNode =
    with(manager) { with(nodeDataStorage) { addOrder(starts, lengths, startingFrom, max) } }

  fun migrate(manager: BddManager, newManager: BddManager): BddNode =
    with(manager) { with(nodeDataStorage) { migrate(newManager) } }

  context(BddNodeDataStorage)
  /**
   * Resolves this id to its stored variable and children in the storage currently in scope.
   */
  private fun data(): BddNodeData = dereferenceNodeData(this)

  context(Cancellation, BddManager, BddNodeDataStorage)
  /**
   * Terminals swap, and any other node keeps its variable with both children complemented; for
   * example a node on variable 3 with low zero and high one becomes a node on 3 with low one and
   * high zero.
   */
  private fun complement(): BddNode {
    if (this == zero) return one
    if (this == one) return zero
    return opComplementCache.getOrPut(this) {
      val thisData = data()
      val newLow = thisData.low.complement()
      val newHigh = thisData.high.complement()
      lookupNode(thisData.variable, newLow, newHigh)
    }
  }


  context(Cancellation, BddManager, BddNodeDataStorage)
  /**
   * Shannon expansion on the smaller top variable: when this tests 2 and node tests 5, node does
   * not depend on 2, so the result tests 2 with low this.low ∪ node and high this.high ∪ node.
   * Equal variables pair up the children.
   */
  private fun unite(node: BddNode): BddNode {
    if (this == one) return one
    if (node == one) return one
    if (this == zero) return node
    if (node == zero) return this
    if (node == this) return this
    return opUniteCache.getOrPut(this, node) {
      val thisData = data()
      val nodeData = node.data()
      if (thisData.variable < nodeData.variable) {
        val newLow = thisData.low.unite(node)
        val newHigh = thisData.high.unite(node)
        lookupNode(thisData.variable, newLow, newHigh)
      }
      else if (thisData.variable == nodeData.variable) {
        val newLow = thisData.low.unite(nodeData.low)
        val newHigh = thisData.high.unite(nodeData.high)
        lookupNode(thisData.variable, newLow, newHigh)
      }
      else {
        val newLow = unite(nodeData.low)
        val newHigh = unite(nodeData.high)
        lookupNode(nodeData.variable, newLow, newHigh)
      }
    }
  }

  context(Cancellation, BddManager, BddNodeDataStorage)
  /**
   * Computes the set difference, this and not node; one minus node is node's complement, and the
   * three branches split on the smaller top variable as in unite.
   */
  private fun subtract(node: BddNode): BddNode {
    if (this == zero) return zero
    if (node == one) return zero
    if (this == node) return zero
    if (this == one) return node.complement()
    if (node == zero) return this
    return opSubCache.getOrPut(this, node) {
      val thisData = data()
      val nodeData = node.data()
      if (thisData.variable < nodeData.variable) {
        val newLow = thisData.low.subtract(node)
        val newHigh = thisData.high.subtract(node)
        lookupNode(thisData.variable, newLow, newHigh)
      }
      else if (thisData.variable == nodeData.variable) {
        val newLow = thisData.low.subtract(nodeData.low)
        val newHigh = thisData.high.subtract(nodeData.high)
        lookupNode(thisData.variable, newLow, newHigh)
      }
      else {
        // Here node tests the smaller variable, so this does not depend on it and is subtracted
        // whole from each of node's children.
        val newLow = subtract(nodeData.low)
        val newHigh = subtract(nodeData.high)
        lookupNode(nodeData.variable, newLow, newHigh)
      }
    }
  }

  context(Cancellation, BddManager, BddNodeDataStorage)
  /**
   * Intersection uses the same three-way split on the smaller top variable; zero on either side
   * ends the recursion at once.
   */
  private fun intersect(node: BddNode): BddNode {
    if (this == zero) return zero
    if (node == zero) return zero
    if (this == one) return node
    if (node == one) return this
    if (node == this) return this
    return opIntersectCache.getOrPut(this, node) {
      val thisData = data()
      val nodeData = node.data()
      if (thisData.variable < nodeData.variable) {
        val newLow = thisData.low.intersect(node)
        val newHigh = thisData.high.intersect(node)
        lookupNode(thisData.variable, newLow, newHigh)
      }
      else if (thisData.variable == nodeData.variable) {
        val newLow = thisData.low.intersect(nodeData.low)
        val newHigh = thisData.high.intersect(nodeData.high)
        lookupNode(thisData.variable, newLow, newHigh)
      }
      else {
        val newLow = intersect(nodeData.low)
        val newHigh = intersect(nodeData.high)
        lookupNode(nodeData.variable, newLow, newHigh)
      }
    }
  }

  context(Cancellation, BddManager, BddNodeDataStorage)
  /**
   * Because variables grow downwards, a node whose variable is above delVar cannot have delVar
   * beneath it and is returned unchanged; a node on delVar itself is replaced by the union of its
   * two children.
   */
  private fun exists(delVar: Int): BddNode {
    if (isTerminal) return this
    val thisData = data()
    if (thisData.variable > delVar) return this
    if (thisData.variable == delVar) {
      return thisData.low.unite(thisData.high)
    }
    return opExistsVarCache.getOrPut(this, delVar) {
      val newLow = thisData.low.exists(delVar)
      val newHigh = thisData.high.exists(delVar)
      lookupNode(thisData.variable, newLow, newHigh)
    }
  }


  context(Cancellation, BddManager, BddNodeDataStorage)
  /**
   * Removes every variable in the range firstVar until firstVar + length; with firstVar 4 and
   * length 3, a node on 7 is returned as is, a node on 2 keeps its variable with quantified
   * children, and a node on 5 becomes the union of its quantified children.
   */
  private fun exists(
    firstVar: Int,
    length: Int,
  ): BddNode {
    if (isTerminal) return this
    val thisData = data()
    if (thisData.variable >= firstVar + length) return this
    return opExistsCache.getOrPut(this, firstVar, length) {
      if (thisData.variable < firstVar) {
        val newLow = thisData.low.exists(firstVar, length)
        val newHigh = thisData.high.exists(firstVar, length)
        lookupNode(thisData.variable, newLow, newHigh)
      }
      else {
        val left = thisData.low.exists(firstVar, length)
        val right = thisData.high.exists(firstVar, length)
        left.unite(right)
      }
    }
  }

  context(BddManager, BddNodeDataStorage)
  /**
   * Reports whether any reachable internal node tests a variable in the range. A node for which
   * markSeen returns true yields false, which does not lose a match, because a match found on its
   * first visit would already have ended the search with true.
   */
  private fun doTestVars(
    markSet: BddMarkSet,
    firstVar: Int,
    length: Int,
  ): Boolean {
    if (isTerminal) return false
    if (markSet.markSeen(this)) return false
    val thisData = data()
    if (thisData.variable >= firstVar + length) return false
    // The previous check already ruled out variables past the range, so reaching here with
    // variable >= firstVar means it lies inside.
    if (thisData.variable >= firstVar) return true
    return thisData.low.doTestVars(markSet, firstVar, length) ||
           thisData.high.doTestVars(markSet, firstVar, length)
  }

  context(BddManager, BddNodeDataStorage)
  private fun testVars(
    firstVar: Int,
    length: Int,
  ): Boolean {
    // A fresh mark set per query lets each call explore the shared sub-diagrams independently.
    val markSet = BddMarkSet(this)
    return doTestVars(markSet, firstVar, length)
  }

  context(Cancellation, BddManager, BddNodeDataStorage)
  /**
   * Shifts each variable in the range by varOffset; with firstVar 10, length 2 and varOffset 5,
   * variables 10 and 11 become 15 and 16. lookupNode receives the shifted index directly, so the
   * result keeps the variable order only if the offset leaves every renamed variable between its
   * parent's and its children's variables.
   */
  private fun rename(
    firstVar: Int,
    length: Int,
    varOffset: Int,
  ): BddNode {
    if (isTerminal) return this
    val thisData = data()
    if (thisData.variable >= firstVar + length) return this
    return opRenameCache.getOrPut(this, firstVar, varOffset) {
      if (thisData.variable < firstVar) {
        val newLow = thisData.low.rename(firstVar, length, varOffset)
        val newHigh = thisData.high.rename(firstVar, length, varOffset)
        lookupNode(thisData.variable, newLow, newHigh)
      }
      else {
        val newLow = thisData.low.rename(firstVar, length, varOffset)
        val newHigh = thisData.high.rename(firstVar, length, varOffset)
        lookupNode(thisData.variable + varOffset, newLow, newHigh)
      }
    }
  }

  context(Cancellation, BddManager, BddNodeDataStorage)
  /**
   * Relational product: computes the range quantification of this ∧ node in one pass, quantifying
   * each range variable as soon as it is the top variable instead of building the full conjunction
   * first. No cache is consulted here.
   */
  private fun relprod(
    node: BddNode,
    firstVar: Int,
    length: Int,
  ): BddNode {
    if (this == zero) return zero
    if (node == zero) return zero
    if (this == one && node == one) return one
    if (this == one) return node.exists(firstVar, length)
    if (node == one) return exists(firstVar, length)
    val thisData = data()
    val nodeData = node.data()
    // When this has the smaller top variable and it is in the range, the variable is quantified at
    // once by uniting this node's children and the product continues on that union.
    val result = if (thisData.variable < nodeData.variable) {
      if (
        thisData.variable >= firstVar
        && thisData.variable < firstVar + length
      ) {
        val left = thisData.low.unite(thisData.high)
        left.relprod(node, firstVar, length)
      }
      else {
        val newLow = thisData.low.relprod(node, firstVar, length)
        val newHigh = thisData.high.relprod(node, firstVar, length)
        lookupNode(thisData.variable, newLow, newHigh)
      }
    }
    else if (thisData.variable == nodeData.variable) {
      // On a shared variable both products are computed first, then either joined by union when
      // the variable is quantified or kept under a node on that variable.
      val left = thisData.low.relprod(nodeData.low, firstVar, length)
      val right = thisData.high.relprod(nodeData.high, firstVar, length)
      if (
        thisData.variable >= firstVar
        && thisData.variable < firstVar + length
      ) {
        left.unite(right)
      }
      else {
        lookupNode(thisData.variable, left, right)
      }
    }
    else if (
      nodeData.variable >= firstVar
      && nodeData.variable < firstVar + length
    ) {
      // The operands are swapped in these calls, which is valid because conjunction is
      // commutative.
      val left = nodeData.low.unite(nodeData.high)
      left.relprod(this, firstVar, length)
    }
    else {
      val newLow = nodeData.low.relprod(this, firstVar, length)
      val newHigh = nodeData.high.relprod(this, firstVar, length)
      lookupNode(nodeData.variable, newLow, newHigh)
    }
    return result
  }


  context(BddManager, BddNodeDataStorage)
  /**
   * Collects the sub-diagrams met where paths first reach a node on splitVar or later, and appends
   * one at the end when some path reaches the true terminal before that.
   */
  private fun disjoin(splitVar: Int): List<BddNode> {
    val list = mutableListOf<BddNode>()
    val hasOne = Ref.create(false)
    val markSet = BddMarkSet(this)
    disjoin(markSet, splitVar, list, hasOne)
    if (hasOne.get()) list.add(one)
    return list
  }

  context(BddManager, BddNodeDataStorage)
  private fun disjoin(
    markSet: BddMarkSet,
    splitVar: Int,
    list: MutableList<BddNode>,
    hasOne: Ref<Boolean>,
  ) {
    // Reaching one is recorded in the flag, so disjoin(splitVar) adds it a single time at the end
    // of the list.
    if (this == one) hasOne.set(true)
    // A node for which markSeen returns true is neither explored nor added again, so a shared
    // sub-diagram appears once.
    if (markSet.markSeen(this)) return
    val thisData = data()
    if (thisData.variable < splitVar) {
      thisData.low.disjoin(markSet, splitVar, list, hasOne)
      thisData.high.disjoin(markSet, splitVar, list, hasOne)
    }
    else list.add(this)
  }


  context(BddManager, BddNodeDataStorage)
  /**
   * Converts the diagram into a Predicate tree. The second argument of Predicate.Var is true
   * exactly where the condition needs the variable to be 0: low zero and high one yields
   * Var(variable, false), while low one and high zero yields Var(variable, true).
   */
  private fun generateCondition(): Predicate {
    if (this == one) return Predicate.ConstTrue
    if (this == zero) return Predicate.ConstFalse
    val thisData = data()
    val variable = thisData.variable
    val low = thisData.low
    val high = thisData.high
    return when {
      // With a zero low child the variable must be 1 and the high condition must hold, so it
      // becomes an And, or a bare literal when high is one.
      low == zero ->
        if (high == one) Predicate.Var(variable, false)
        else Predicate.And(Predicate.Var(variable, false), high.generateCondition())

      low == one ->
        if (high == zero) Predicate.Var(variable, true)
        else Predicate.Or(Predicate.Var(variable, true), high.generateCondition())

      // These two cases mirror the ones above for a terminal high child, and the general case
      // falls back to an If over both sub-conditions.
      high == zero ->
        Predicate.And(Predicate.Var(variable, true), low.generateCondition())

      high == one ->
        Predicate.Or(Predicate.Var(variable, false), low.generateCondition())

      else -> Predicate.If(variable, high.generateCondition(), low.generateCondition())
    }
  }


  context(Cancellation, BddManager, BddNodeDataStorage)
  /**
   * Tests whether node is contained in this, that is whether node implies this, using the same
   * split on the smaller top variable as unite; the && short-circuits once one branch fails.
   */
  private fun superset(node: BddNode): Boolean {
    if (this == one) return true
    if (node == zero) return true
    if (this == node) return true
    if (this == zero) return false
    if (node == one) return false
    // The cache stores the boolean answer as the terminal one or zero.
    return opSupersetCache.getOrPut(this, node) {
      val thisData = data()
      val nodeData = node.data()
      val result = if (thisData.variable < nodeData.variable) {
        thisData.low.superset(node) &&
        thisData.high.superset(node)
      }
      else if (thisData.variable == nodeData.variable) {
        thisData.low.superset(nodeData.low) &&
        thisData.high.superset(nodeData.high)
      }
      else {
        superset(nodeData.low) &&
        superset(nodeData.high)
      }
      if (result) one else zero
    } != zero
  }


  context(BddManager, BddNodeDataStorage)
  /**
   * Adds one tuple to the diagram. Field i occupies variables starts[i] until starts[i] +
   * lengths[i], most significant bit first; fields must be in increasing order without overlap,
   * and variables not in any field are left free.
   */
  private fun addTuple(
    starts: IntArray,
    lengths: IntArray,
    values: IntArray,
    index: Int,
    curVar: Int,
  ): BddNode {
    // A path already at one contains every tuple, and passing the last field means the tuple is
    // complete, so both return one.
    if (this == one) return one
    if (index == starts.size) return one
    // Past the current field the walk moves to the next field, and the following check jumps
    // curVar to that field's first variable.
    if (curVar >= starts[index] + lengths[index]) return addTuple(starts, lengths, values, index + 1, curVar)
    if (curVar < starts[index]) return addTuple(starts, lengths, values, index, starts[index])
    // An empty branch gets a fresh chain for the remaining bits, and the opposite side of the new
    // node stays zero.
    if (this == zero) {
      val newChild = addTuple(starts, lengths, values, index, curVar + 1)
      // The bit for curVar is taken at shift start + length - (curVar + 1); with start 4, length 3
      // and value 5 (binary 101), variables 4, 5 and 6 read bits 1, 0 and 1.
      return if ((values[index] and (1 shl (starts[index] + lengths[index] - (curVar + 1)))) != 0) {
        lookupNode(curVar, this, newChild)
      }
      else {
        lookupNode(curVar, newChild, this)
      }
    }
    val thisData = data()
    // This tests a variable before curVar that belongs to no field, so the tuple is added below
    // both of its children.
    val result = if (thisData.variable < curVar) {
      val newLow = thisData.low.addTuple(starts, lengths, values, index, curVar)
      val newHigh = thisData.high.addTuple(starts, lengths, values, index, curVar)
      lookupNode(thisData.variable, newLow, newHigh)
    }
    else if ((values[index] and (1 shl (starts[index] + lengths[index] - (curVar + 1)))) != 0) {
      // If this tests curVar only the branch for the wanted bit is extended; if this tests a later
      // variable it does not depend on curVar, so a new node on curVar keeps this on the other
      // branch.
      if (thisData.variable == curVar) {
        val newHigh = thisData.high.addTuple(starts, lengths, values, index, curVar + 1)
        lookupNode(thisData.variable, thisData.low, newHigh)
      }
      else {
        val newHigh = addTuple(starts, lengths, values, index, curVar + 1)
        lookupNode(curVar, this, newHigh)
      }
    }
    else {
      if (thisData.variable == curVar) {
        val newLow = thisData.low.addTuple(starts, lengths, values, index, curVar + 1)
        lookupNode(thisData.variable, newLow, thisData.high)
      }
      else {
        val newLow = addTuple(starts, lengths, values, index, curVar + 1)
        lookupNode(curVar, newLow, this)
      }
    }
    return result
  }

  context(BddManager, BddNodeDataStorage)
  private fun addTuple(
    starts: IntArray,
    lengths: IntArray,
    values: IntArray,
  ): BddNode {
    // Starts at the first field's first variable, so starts must hold at least one field.
    return addTuple(
      starts,
      lengths,
      values,
      0,
      starts[0],
    )
  }


  context(BddManager, BddNodeDataStorage)
  /**
   * Enumerates satisfying assignments field by field, building each field's value in tuple and
   * copying it into vector at the end of a path; it returns true once n tuples are collected,
   * which unwinds every level. With n equal to -1 the size check never matches, so all tuples are
   * listed.
   */
  private fun getNTuples(
    vector: MutableList<IntArray>,
    starts: IntArray,
    lengths: IntArray,
    limits: IntArray,
    tuple: IntArray,
    index: Int,
    curVar: Int,
    n: Int,
  ): Boolean {
    if (index == starts.size) {
      if (this == one) {
        vector.add(tuple.clone())
        return vector.size == n
      }
      else {
        throw BDDException(Messages.getString(BddNode::class.java.name + "-11"))
      }
    }
    if (curVar >= starts[index] + lengths[index]) {
      var newIndex = index + 1
      // Fields of length zero are skipped, but never past the last index.
      while (newIndex < starts.size - 1 && lengths[newIndex] == 0) newIndex++
      return getNTuples(
        vector, starts, lengths, limits, tuple, newIndex, curVar, n
      )
    }
    if (curVar < starts[index]) return getNTuples(
      vector, starts, lengths, limits, tuple, index, starts[index], n
    )
    val thisData = data()
    // A node on a variable before curVar tests a variable outside every field, which the else
    // branch reports as an exception.
    if (thisData.variable <= curVar && this != one) {
      if (thisData.variable == curVar) {
        // Shifting left appends bit 0 and adding 1 turns it into bit 1; the final shift right
        // restores the prefix for the caller's backtracking. A prefix at or above limits[index]
        // can only grow into a larger value, so that branch is pruned.
        tuple[index] = tuple[index] shl 1
        if (thisData.low != zero && tuple[index] < limits[index] && thisData.low.getNTuples(
            vector,
            starts,
            lengths,
            limits,
            tuple,
            index,
            curVar + 1,
            n
          )) return true
        if (thisData.high != zero) {
          tuple[index] = tuple[index] + 1
          if (tuple[index] < limits[index] && thisData.high.getNTuples(
              vector,
              starts,
              lengths,
              limits,
              tuple,
              index,
              curVar + 1,
              n
            )) return true
        }
        tuple[index] = tuple[index] shr 1
      }
      else {
        throw BDDException(Messages.getString(BddNode::class.java.name + "-12"))
      }
    }
    else if (n != -1 && curVar == starts[index] && thisData.variable >= starts[index] + lengths[index]) {
      tuple[index] = -1
      if (getNTuples(
          vector, starts, lengths, limits, tuple, index, curVar + lengths[index], n
        )) return true
      tuple[index] = 0
    }
    else {
      // The node skips curVar, so both bit values are tried along the same node.
      tuple[index] = tuple[index] shl 1
      if (tuple[index] < limits[index] && getNTuples(
          vector, starts, lengths, limits, tuple, index, curVar + 1, n
        )) return true
      tuple[index] = tuple[index] + 1
      if (tuple[index] < limits[index] && getNTuples(
          vector, starts, lengths, limits, tuple, index, curVar + 1, n
        )) return true
      tuple[index] = tuple[index] shr 1
    }
    return false
  }

  context(BddManager, BddNodeDataStorage)
  private fun getNTuples(
    starts: IntArray,
    lengths: IntArray,
    limits: IntArray,
    n: Int,
  ): Array<IntArray> {
    val vector = mutableListOf<IntArray>()
    val tuple = IntArray(starts.size)
    // The zero diagram yields an empty array without walking.
    if (this != zero) getNTuples(vector, starts, lengths, limits, tuple, 0, starts[0], n)
    return vector.toTypedArray()
  }


  context(BddManager, BddNodeDataStorage)
  /**
   * Counts satisfying tuples over the fields by walking every path; a path through the variables
   * of one field of length 3 that reaches one with no node on them counts 2 × 2 × 2 = 8.
   */
  private fun getNumOfTuples(
    starts: IntArray,
    lengths: IntArray,
    limits: IntArray,
    index: Int,
    curVar: Int,
    lengthsSum: Int,
  ): Int {
    if (index == starts.size) {
      if (this == one) return 1
      throw BDDException(Messages.getString(BddNode::class.java.name + "-13"))
    }
    if (curVar >= starts[index] + lengths[index]) return getNumOfTuples(
      starts, lengths, limits, index + 1, curVar, lengthsSum
    )
    if (curVar < starts[index]) return getNumOfTuples(
      starts, lengths, limits, index, starts[index], lengthsSum
    )
    val thisData = data()
    if (thisData.variable <= curVar && this != one) {
      // Children equal to zero are not visited and add nothing, and the counts of the two sides
      // are summed.
      return if (thisData.variable == curVar) {
        var result = 0
        if (thisData.low != zero) result += thisData.low.getNumOfTuples(
          starts,
          lengths,
          limits,
          index,
          curVar + 1,
          lengthsSum
        )
        if (thisData.high != zero) result += thisData.high.getNumOfTuples(
          starts,
          lengths,
          limits,
          index,
          curVar + 1,
          lengthsSum
        )
        result
      }
      else {
        throw BDDException(Messages.getString(BddNode::class.java.name + "-14"))
      }
    }
    // A variable skipped by the node may take either value.
    return getNumOfTuples(starts, lengths, limits, index, curVar + 1, lengthsSum) * 2
  }

  context(BddManager, BddNodeDataStorage)
  private fun getNumOfTuples(
    starts: IntArray,
    lengths: IntArray,
    limits: IntArray,
  ): Int {
    // The zero diagram has no tuples.
    if (this == zero) return 0
    var lengthsSum = 0
    for (length in lengths) lengthsSum += length
    return getNumOfTuples(starts, lengths, limits, 0, starts[0], lengthsSum)
  }


  context(BddManager, BddNodeDataStorage)
  private fun countReachableNodes(): Long {
    val markSet = BddMarkSet(this)
    return countReachableNodes(markSet)
  }

  context(BddManager, BddNodeDataStorage)
  /**
   * An internal node counts 1 only on its first visit, while a terminal returns 1 on every visit,
   * so terminals are counted once for each edge that reaches them.
   */
  private fun countReachableNodes(
    markSet: BddMarkSet,
  ): Long {
    if (isTerminal) return 1
    if (markSet.markSeen(this)) return 0
    val thisData = data()
    return thisData.low.countReachableNodes(markSet) +
           thisData.high.countReachableNodes(markSet) + 1
  }


  context(BddManager, BddNodeDataStorage)
  /**
   * Attaches a running number to each satisfying path, encoded in the last field and counted up
   * from startingFrom; paths numbered at or past max become zero. The one-element counter array
   * lets increments made in one branch carry over to the branches visited later.
   */
  private fun addOrder(
    starts: IntArray,
    lengths: IntArray,
    startingFrom: Int,
    max: Int,
  ): BddNode {
    val curVar = starts[0]
    val counter = intArrayOf(startingFrom)
    return addOrder(starts, lengths, 0, curVar, counter, max)
  }

  context(BddManager, BddNodeDataStorage)
  private fun addOrder(
    starts: IntArray,
    lengths: IntArray,
    index: Int,
    curVar: Int,
    counter: IntArray,
    max: Int,
  ): BddNode {
    if (this == zero) return zero
    // The last field holds the numbers, so the diagram must already have reached one before it.
    if (index == starts.size - 1) {
      return if (this == one) {
        if (counter[0] < max) {
          makeSingleTuple(starts[starts.size - 1], lengths[starts.size - 1], counter[0]++)
        }
        else zero
      }
      else
        throw BDDException("Node mustn't depend on order variables")
    }
    if (curVar >= starts[index] + lengths[index]) return addOrder(starts, lengths, index + 1, curVar, counter, max)
    if (curVar < starts[index]) return addOrder(
      starts, lengths, index, starts[index], counter, max
    )
    val thisData = data()
    // If this skips curVar, both branches recurse from this, so each receives its own numbers, low
    // first; with one free variable, startingFrom 0 and max 1, the low side gets 0 and the high
    // side becomes zero.
    val result = if (thisData.variable > curVar) {
      val newLow =
        addOrder(starts, lengths, index, curVar + 1, counter, max)
      val newHigh =
        addOrder(starts, lengths, index, curVar + 1, counter, max)
      lookupNode(curVar, newLow, newHigh)
    }
    else if (thisData.variable == curVar) {
      val newLow = thisData.low.addOrder(
        starts, lengths, index, curVar + 1, counter, max
      )
      val newHigh = thisData.high.addOrder(
        starts, lengths, index, curVar + 1, counter, max
      )
      lookupNode(thisData.variable, newLow, newHigh)
    }
    else
      throw BDDException(Messages.getString(BddNode::class.java.name + "-14"))
    return result
  }


  context(BddManager, BddNodeDataStorage)
  /**
   * Rebuilds the diagram bottom-up in newManager's node table; terminals are returned as they are
   * because zero and one use the fixed ids 0 and 1.
   */
  private fun migrateTo(newManager: BddManager): BddNode {
    if (isTerminal) return this
    statCounter { newManager._operationsCnt++ }
    val thisData = data()
    val newLow = thisData.low.migrateTo(newManager)
    val newHigh = thisData.high.migrateTo(newManager)
    return newManager.lookupNode(thisData.variable, newLow, newHigh)
  }

  context(BddManager, BddNodeDataStorage)
  /**
   * Inside the same manager the node is already valid and is returned unchanged.
   */
  private fun migrate(newManager: BddManager): BddNode =
    if (newManager == this@BddManager) this
    else migrateTo(newManager)

  companion object {
    val zero: BddNode = BddNode(0)
    val one: BddNode = BddNode(1)


    private val BddNode.isTerminal: Boolean
      get() = id <= 1


    // The ids sum to 1 only for the pair zero and one, in either order; two zeros give 0 and two
    // ones give 2, so both of those return false.
    fun areBothTerminal(
      low: BddNode,
      high: BddNode,
    ): Boolean = low.id + high.id == BddNode.one.id + BddNode.zero.id

    // The smaller variable goes on top to keep the order; its low branch requires the other
    // variable to be 0 and its high branch requires it to be 1.
    fun BddManager.makeEquals(
      var1: Int,
      var2: Int,
    ): BddNode =
      if (var1 < var2) {
        lookupNode(var1, lookupNode(var2, one, zero), lookupNode(var2, zero, one))
      }
      else {
        lookupNode(var2, lookupNode(var1, one, zero), lookupNode(var1, zero, one))
      }

    // Fields are chained from the last one backwards, so each field's chain ends in the chain of
    // the field after it.
    fun BddManager.makeSingleTuple(
      starts: IntArray,
      lengths: IntArray,
      values: IntArray,
    ): BddNode {
      var result = one
      for (i in starts.indices.reversed()) {
        result = makeSingleTuple(starts[i], lengths[i], values[i], result)
      }
      return result
    }

    fun BddManager.makeSingleTuple(
      start: Int,
      length: Int,
      value: Int,
    ): BddNode {
      return makeSingleTuple(start, length, value, one)
    }

    // Built from the least significant bit upward, bit i on variable start + length - 1 - i; with
    // start 4, length 3 and value 6 (binary 110), variables 4 and 5 must be 1 and 6 must be 0.
    // Bits of value at position length or above are ignored.
    private fun BddManager.makeSingleTuple(
      start: Int,
      length: Int,
      value: Int,
      onEnd: BddNode,
    ): BddNode {
      var result = onEnd
      for (i in 0 until length) {
        val variable = start + length - i - 1
        result =
          if ((value and (1 shl i)) != 0) lookupNode(
            variable,
            zero,
            result
          )
          else lookupNode(variable, result, zero)
      }
      return result
    }

    // Accepts field values below value, or equal too when orEq is set; a 1 bit of value makes a 0
    // in the field already smaller, so it leads to one. With length 2, value 2 and orEq false, the
    // top bit 0 accepts 0 and 1, and the top bit 1 leads to zero.
    fun BddManager.makeLess(
      start: Int,
      length: Int,
      value: Int,
      orEq: Boolean,
    ): BddNode {
      var result = if (orEq) one else zero
      for (i in 0 until length) {
        val variable = start + length - i - 1
        result =
          if ((value and (1 shl i)) != 0) lookupNode(variable, one, result)
          else lookupNode(variable, result, zero)
      }
      return result
    }

    // The forms with the manager first, for callers outside a BddManager scope.
    @JvmName("makeEqualsIn")
    fun makeEquals(manager: BddManager, var1: Int, var2: Int): BddNode = manager.makeEquals(var1, var2)

    // An extension receiver compiles to a leading parameter, so without its own JVM name this
    // overload would clash with the extension of the same parameters; sharing makeSingleTupleIn
    // with the next overload works because their parameter types differ.
    @JvmName("makeSingleTupleIn")
    fun makeSingleTuple(manager: BddManager, starts: IntArray, lengths: IntArray, values: IntArray): BddNode =
      manager.makeSingleTuple(starts, lengths, values)

    @JvmName("makeSingleTupleIn")
    fun makeSingleTuple(manager: BddManager, start: Int, length: Int, value: Int): BddNode =
      manager.makeSingleTuple(start, length, value)

    @JvmName("makeLessIn")
    fun makeLess(manager: BddManager, start: Int, length: Int, value: Int, orEq: Boolean): BddNode =
      manager.makeLess(start, length, value, orEq)
  }
}
