/*
 * The self-typed Builder bound lets subclass builders return their own type from chained setters.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

/** Base of the market call parameters; each is made by its own Builder. */
abstract class Params {
    abstract class Builder<T : Builder<T>>
}
