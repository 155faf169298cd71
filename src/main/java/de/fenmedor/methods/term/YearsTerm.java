package de.fenmedor.methods.term;

final class YearsTerm extends ConstantTerm {
  @Override
  public String toString() {
    // Its string form is its only behavior.
    return "years";
  }
}
