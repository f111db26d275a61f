// Stand-in for the Faye agent listener of the maker's chat SDK (not available): BaseSocketClient only names it as a parameter type.
package faye;

public interface FayeAgentListener {
}
