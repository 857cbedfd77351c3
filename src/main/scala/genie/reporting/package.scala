/*
 * Defines Reporter as any function from a reporting event to some output.
 */
package genie

package object reporting {
  type Reporter[+T] = ReportingEvent => T
}
