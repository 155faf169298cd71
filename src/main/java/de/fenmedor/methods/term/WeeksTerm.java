package de.fenmedor.methods.term;

final class WeeksTerm extends ConstantTerm {
  @Override
  public String toString() {
    // Its string form is its only behavior.
    return "weeks";
  }
}
