package de.fenmedor.gui.trees;

import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 *  A ReorderableTreeNode provides support for the user to move chlidren within the parent
 *  composite and return to the inital order.
 *
 */
public class ReorderableTreeNode extends SelectableTreeNode {

  /**
   * Parallel to children: entry i holds the parent that child i had before it was adopted, and
   * restoring it needs that index alignment.
   */
  private Vector parents = new Vector();


  public ReorderableTreeNode(){
    // Starts with children eagerly created, so the size loops never see a null vector.
    this.children = new Vector();
    this.setChecked( true );
  }

  /**
   * Temporarily makes this node the parent of every child; restoreParents reverses that.
   */
  public void adoptChildren(){
    for( int i = 0; i < this.children.size(); i++ ) {
      ((MutableTreeNode) this.children.get( i )).setParent( this );
    }
  }

  public void restoreParents(){
    for( int i = 0; i < this.children.size(); i++ ) {
      ((MutableTreeNode) this.children.get( i )).setParent(
        ( MutableTreeNode ) this.parents.get( i ) );
    }
  }

  public void addChildNode( SelectableTreeNode newChild ){
    if( newChild == null ){
      throw new IllegalArgumentException( "new child is null" );
    }
    // Records the old parent at the same index as the child, keeping both vectors aligned.
    this.parents.add( newChild.getParent() );
    newChild.setParent( this );
    this.children.add( newChild );
  }

  /**
   * Adds the specified child to the list of children if it is not yet a child
   * but should be, or
   * removes it from the list if it is a child but should not be.
   * @param child the child to be synced.
   */
  public void syncChild( SelectableTreeNode child ){
    int i = this.children.indexOf( child );
    if( i < 0 ){
      // A check state of 0 means the child should be absent; any other state means present.
      if( child.getState() != 0 ){
        this.addChildNode( child );
      }
    }
    else if( child.getState() == 0 ){
      this.remove( i );
    }
  }

  @Override
  public void remove( int childIndex ) {
    MutableTreeNode n = (MutableTreeNode) this.getChildAt( childIndex );
    this.children.removeElementAt( childIndex );
    // Gives the removed child back its original parent before the parents entry is dropped.
    n.setParent( (MutableTreeNode) this.parents.get( childIndex ) );
    this.parents.remove( childIndex );
  }

  public void moveUp( int index ){
    // Index 0 cannot move up. Children and parents are swapped together to keep them aligned.
    if( index < 1 || index >= this.children.size() ) return;
    TreeNode childAbove = this.children.get( index );
    TreeNode upperChild = this.children.get( index - 1 );
    this.children.set( index, upperChild );
    this.children.set( index - 1, childAbove );
    Object parentAbove = this.parents.get( index );
    Object upperParent = this.parents.get( index - 1 );
    this.parents.set( index, upperParent );
    this.parents.set( index - 1, parentAbove );
  }

  public void moveDown( int index ){
    // The last index cannot move down.
    if( index < 0 || index >= this.children.size() - 1 ) return;
    TreeNode childAbove = this.children.get( index );
    TreeNode lowerChild = this.children.get( index + 1 );
    this.children.set( index, lowerChild );
    this.children.set( index + 1, childAbove );
    Object parentAbove = this.parents.get( index );
    Object lowerParent = this.parents.get( index + 1 );
    this.parents.set( index, lowerParent );
    this.parents.set( index + 1, parentAbove );
  }

}
