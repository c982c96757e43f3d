/*
 * Builds a fixed-size Swing form for editing one adapter configuration and saves it through
 * IBrowser. The constructor lays out rows at absolute positions and advances the shared yCoord by
 * 22 pixels per row, so every helper that places components depends on when it is called. Plain
 * parameters become text fields kept in textFieldMap. Parameters whose key starts with col_ (any
 * case) hold maps and are shown as a column list backed by resultSubParameterMap. The add, edit
 * and delete buttons and the list listener all read or change that map, and the save button merges
 * it with the plain fields into a new AdapterInfo.
 */
package com.ec.frmw.is.engine.gui;

import com.ec.frmw.is.engine.adapter.AdapterInfo;
import com.ec.frmw.is.engine.adapter.I_AdapterInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AdapterConfigEditor extends JFrame {
    
  private JTextField configNameTextField;
  /**
   * Column sub-parameter maps keyed Col_N. As a TreeMap it orders keys as strings, so Col_10 comes
   * before Col_2 here, while the visible list keeps insertion order.
   */
  private Map<String, Map<String, Object>> resultSubParameterMap =
      new TreeMap<String, Map<String, Object>>();
  private JTextField sequentialTextField;
  /**
   * Plain parameter fields by key, read back when saving.
   */
  private Map<String, JTextField> textFieldMap = new TreeMap<String, JTextField>(); 
  private int xCoordInputField = 200;
  private int xCoordLabel = 20;
  /**
   * Top of the next row in pixels. increaseYCoord and the column block advance it, and the buttons
   * read it when they are created.
   */
  private int yCoord = 20;


  /**
   * Create the frame
   */
  public AdapterConfigEditor(String adapterName, I_AdapterInfo adapterInfo) {
    super();
    setResizable(false);
    // With a null layout, every component needs explicit setBounds, or it keeps a zero size.
    getContentPane().setLayout(null);
    
    final JPanel panel = new JPanel();
    panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "", TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    
    JLabel configName = new JLabel();
    configName.setText("ConfigName: ");
    configName.setBounds(xCoordLabel, yCoord, 160, 22);
    panel.add(configName);
    
    configNameTextField = new JTextField();
    configNameTextField.setBounds(xCoordInputField, yCoord, 300, 22);
    configNameTextField.setText(adapterName);
    panel.add(configNameTextField);
    
    increaseYCoord();
    
    setSourceAdapterClass(adapterInfo, panel);
    
    increaseYCoord();
    
    //--------- Adding sequential field
    if(adapterInfo.getAdapterSequential() != null){
    
      final JLabel sequential = new JLabel();
      sequential.setText("Sequential: ");
      sequential.setBounds(xCoordLabel, yCoord, 160, 22);
      panel.add(sequential);
      
      sequentialTextField = new JTextField();
      sequentialTextField.setBounds(xCoordInputField, yCoord, 300, 22);
      sequentialTextField.setText(String.valueOf(adapterInfo.getAdapterSequential()));
      panel.add(sequentialTextField);
      
      increaseYCoord();
    }
    
    Map<String, Object> parameters = adapterInfo.getAdapterParameters();
    Set<String> keySet = parameters.keySet();
    
    
    // -----Static parameters
    JScrollPane colPane = null;
    final DefaultListModel colListModel = new DefaultListModel();
    final JList colList = new JList(colListModel);
    Map<String, Object> subParameterMap = null;
    JPanel textPanel = null;
    JScrollPane textPane = null;

    // First pass adds one row per non-column parameter. Values are cast to String, so a non-String
    // value here throws ClassCastException.
    for (String key : keySet) {
      if(!key.toLowerCase().startsWith("col_")){
        JLabel parameterLabel = new JLabel();
        parameterLabel.setText(key + ": ");
        parameterLabel.setBounds(xCoordLabel, yCoord, 160, 22);
        panel.add(parameterLabel);
        
        JTextField parameterTextField = new JTextField();
        parameterTextField.setBounds(xCoordInputField, yCoord, 300, 22);
        parameterTextField.setText((String)parameters.get(key));
        panel.add(parameterTextField);
        textFieldMap.put(key, parameterTextField);
        
        increaseYCoord();
      }
    }
    
    
    // Second pass over the columns. The first col_ entry builds the sub-field panel, using its
    // keys as labels and its values as initial text, but is not added to the column list. Each
    // later col_ entry is stored and listed as Col_N.
    for (String key : keySet) {
      if(key.toLowerCase().startsWith("col_")){
        
        // Adding textpanel for cols and par names
        if(colPane == null){
          textPanel = new JPanel();
          textPanel.setBounds(0, 0, 300, 100);
          textPanel.setPreferredSize(new Dimension(600, 100));
          textPanel.setLayout(null);
          textPane = new JScrollPane(textPanel);
          textPane.setBounds(xCoordInputField + 120, yCoord, 300, 100);
          panel.add(textPane);
          
          colList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          colList.setLayoutOrientation(JList.VERTICAL);
          colList.setVisibleRowCount(-1);
          colPane = new JScrollPane(colList);
          panel.add(colPane);
          
          if(subParameterMap == null){
            subParameterMap = (Map<String, Object>) parameters.get(key);        
          }
          Set<String> subKeySet = subParameterMap.keySet();
          final int tmpYCoord = 10;
          int tmpYCoordB = tmpYCoord;
          final Map<String, Object> subParameterTextFieldMap = new TreeMap<String, Object>();
          for (String subKey : subKeySet) {
            JLabel parameterLabel = new JLabel();
            parameterLabel.setText(subKey + ": ");
            parameterLabel.setBounds(xCoordLabel, tmpYCoordB, 160, 22);
            textPanel.add(parameterLabel);
            
            JTextField parameterTextField = new JTextField();
            parameterTextField.setBounds(xCoordInputField, tmpYCoordB, 300, 22);
            parameterTextField.setText((String)subParameterMap.get(subKey));
            textPanel.add(parameterTextField);
            subParameterTextFieldMap.put(subKey, parameterTextField);
            // Sub-fields start at 10 and take 22 px each. For example, three sub-keys end at 76,
            // so the panes are 96 px tall and yCoord grows by 96.
            tmpYCoordB = tmpYCoordB + 22;
          }          
          textPanel.setBounds(0, 0, 550, tmpYCoordB + 20);
          textPane.setBounds(xCoordInputField + 120, yCoord, 550, tmpYCoordB + 20);
          colList.setBounds(0, 0, 100, tmpYCoordB + 20);
          colPane.setBounds(xCoordInputField, yCoord, 100, tmpYCoordB + 20);
          // The buttons are positioned from the current yCoord, so they must be created before
          // yCoord is advanced below. Add, edit and delete sit 10, 40 and 70 px below the top of
          // the column block.
          makeAddButton(panel, colListModel, subParameterTextFieldMap);
          makeEditButton(panel, colList, subParameterTextFieldMap);
          makeDeleteButton(panel, colListModel, colList);
          yCoord = yCoord + tmpYCoordB + 20;
          
          // Add listener
          colList.addListSelectionListener(new ListSelectionListener() {
                       
            @Override
            public void valueChanged(ListSelectionEvent arg0) {
              // Copies the stored values of the selected column into the sub-fields. Add and edit
              // store only non-empty values, so a key left blank is missing from the map, and its
              // field keeps its previous text.
              String tmpKey = (String) colList.getSelectedValue();
              if(tmpKey != null){
                Map<String, Object> tmpMap = resultSubParameterMap.get(tmpKey);
                Set<String> tmpKeySet =  tmpMap.keySet();
                for (String key : tmpKeySet) {
                  JTextField tmpField = (JTextField) subParameterTextFieldMap.get(key);
                  tmpField.setText((String)tmpMap.get(key));
                }
              }
            }
          });
        }
        else {
          subParameterMap = (Map<String, Object>) parameters.get(key);
          // Nothing is removed during construction, so keys run Col_1, Col_2 and so on in the
          // order the entries are met.
          String tmpKey = "Col_"+ (resultSubParameterMap.size() + 1);
          resultSubParameterMap.put(tmpKey, subParameterMap);
          colListModel.addElement(tmpKey);
        }
      }
    }
    
    JButton saveButton = new JButton();
    final Map<String, Object> resultMap =new TreeMap<String, Object>();   
    
    // Only the adapter class is copied up front; parameters and the sequential value are set on
    // save.
    final I_AdapterInfo  resultAdapterInfo = new AdapterInfo();
    resultAdapterInfo.setAdapterClass(adapterInfo.getAdapterClass());

    saveButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent arg0) {
        Set<String> keySet = textFieldMap.keySet();
        for (String key : keySet) {
          JTextField tmpField = textFieldMap.get(key);
          String value = tmpField.getText();
          // Empty fields are skipped, so a parameter with a blank field is not saved.
          if(!(value == null || "".equals(value))){
            resultMap.put(key, value);
          }
        }
        
        if(resultSubParameterMap.size() > 0){
          // Column maps are stored as Map values alongside the plain String values.
          resultMap.putAll(resultSubParameterMap);
        }
        
        String configName = configNameTextField.getText();
        
        // Setting adapterSequential
        if(sequentialTextField != null){
          String adapterSequential = sequentialTextField.getText();
          resultAdapterInfo.setDataSequential(adapterSequential);
        }
        
        // With an empty config name nothing is written and the frame stays open, although the
        // sequential value has already been set.
        if(configName != null && !("".equals(configName))){
          resultAdapterInfo.setAdapterParameters(resultMap);
          IBrowser.updateXmlAddConfig(configName, resultAdapterInfo);
          setVisible(false);
        }
      }
    });
    saveButton.setText("Save and close");
    saveButton.setBounds(xCoordLabel, yCoord, 125, 22);
    panel.add(saveButton);
    
    increaseYCoord();

    panel.setLayout(null);
    panel.setBounds(10, 10, 1100, yCoord + 20);
    getContentPane().add(panel);
    setBounds(100, 100, 1130, yCoord + 70);
    setTitle("New " + adapterName);
  }

  private void increaseYCoord() {
    yCoord = yCoord + 22;
  }

  private void makeAddButton(final JPanel panel, final DefaultListModel colListModel,
      final Map<String, Object> subParamTextFieldMap) {
    JButton addButton = new JButton();
    
    addButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent arg0) {
        Map<String, Object> tmpMap = new TreeMap<String, Object>();
        Set<String> keySet = subParamTextFieldMap.keySet();
        for (String subKey : keySet) {
          JTextField tmpField = (JTextField) subParamTextFieldMap.get(subKey);
          String value = tmpField.getText();
          if(!(value == null || "".equals(value))){
            tmpMap.put(subKey, value);
          }
        }
        
        // Picks the first free Col_N, counting up from size plus one. For example, with Col_1 and
        // Col_3 left after a delete, size is 2 and Col_3 is taken, so the new key is Col_4.
        int colNumber = resultSubParameterMap.size() + 1;
        while(resultSubParameterMap.containsKey("Col_" + colNumber)){
          colNumber++;
        }
        String tmpKey = "Col_" + colNumber;
        resultSubParameterMap.put(tmpKey, tmpMap);
        colListModel.addElement(tmpKey);
      }
    });
    
    addButton.setText("Add column");
    addButton.setBounds(xCoordInputField + 700, yCoord + 10, 125, 22);
    panel.add(addButton);
  }
  
  private void makeDeleteButton(final JPanel panel, final DefaultListModel colListModel,
      final JList colList) {
    JButton deleteButton = new JButton();
    
    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent arg0) {
        if(!colList.isSelectionEmpty()){
          String tmpKey = (String) colList.getSelectedValue();
          // Removes the column from both the backing map and the visible list, keeping the two in
          // step for the selection listener.
          resultSubParameterMap.remove(tmpKey);
          colListModel.removeElement(tmpKey);
        }
        else {
          JOptionPane.showMessageDialog(deleteButton, "Please select an element from the list to delete. ", "Warning", JOptionPane.WARNING_MESSAGE);
        }
      }
    });
    
    deleteButton.setText("Delete column");
    deleteButton.setBounds(xCoordInputField + 700, yCoord + 70, 125, 22);
    panel.add(deleteButton);
  }
  
  private void makeEditButton(final JPanel panel, final JList colList,
      final Map<String, Object> subParamTextFieldMap) {
    JButton editButton = new JButton();
    
    editButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent arg0) {
        // Overwrites the selected column with the current sub-field values; any empty field drops
        // its key from that column.
        if(!colList.isSelectionEmpty()){
          Map<String, Object> tmpMap = new TreeMap<String, Object>();
          Set<String> keySet = subParamTextFieldMap.keySet();
          for (String subKey : keySet) {
            JTextField tmpField = (JTextField) subParamTextFieldMap.get(subKey);
            String value = tmpField.getText();
            if(!(value == null || "".equals(value))){
              tmpMap.put(subKey, value);
            }
          }
          
          String tmpKey = (String) colList.getSelectedValue();
          resultSubParameterMap.remove(tmpKey);
          
          resultSubParameterMap.put(tmpKey, tmpMap);
        }
        else {
          JOptionPane.showMessageDialog(editButton, "Please select an element from the list to delete. ", "Warning", JOptionPane.WARNING_MESSAGE);
        }
      }
    });
    
    editButton.setText("Save changes");
    editButton.setBounds(xCoordInputField + 700, yCoord + 40, 125, 22);
    panel.add(editButton);
  }
  
  /**
   * Shows the adapter class as a read-only label on the current row; the caller advances yCoord
   * afterwards.
   */
  private void setSourceAdapterClass(final I_AdapterInfo adapterInfo, final JPanel panel) {
    final JLabel sourceAdapterLabel = new JLabel();
    sourceAdapterLabel.setText("SourceAdapter: ");
    sourceAdapterLabel.setBounds(xCoordLabel, yCoord, 160, 22);
    panel.add(sourceAdapterLabel);
    
    final JLabel sourceAdapterText = new JLabel();
    sourceAdapterText.setText(adapterInfo.getAdapterClass());
    sourceAdapterText.setBounds(xCoordInputField, yCoord, 500, 22);
    panel.add(sourceAdapterText);
  }
}
