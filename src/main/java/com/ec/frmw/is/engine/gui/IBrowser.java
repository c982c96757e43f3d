/*
 * Runs a Swing window for browsing data from configured source adapters and for storing adapter
 * configurations back to XML. The constructor loads adapter and template maps, then builds a
 * fixed-layout panel whose listeners share state through the frame's fields. Loading an adapter
 * creates either a tag service or a row service and clears the other. The Go button queries
 * whichever service is set and fills one of two table models. New or edited configurations are
 * written by the static updateXmlAddConfig, which rewrites the configuration file through the
 * frame held in the static field.
 */
package com.ec.frmw.is.engine.gui;

import com.ec.frmw.is.engine.adapter.I_Adapter;
import com.ec.frmw.is.engine.adapter.I_AdapterInfo;
import com.ec.frmw.is.engine.adapter.I_AdapterManager;
import com.ec.frmw.is.engine.adapter.I_RowAdapter;
import com.ec.frmw.is.engine.adapter.I_TagAdapter;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SourceException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_Row;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_TagStatus;
import com.ec.frmw.is.engine.model.impl.TagStatus;
import com.ec.frmw.is.engine.source.I_RowService;
import com.ec.frmw.is.engine.source.I_TagService;
import com.ec.frmw.is.engine.source.factory.SourceObjectFactory;
import com.ec.frmw.is.engine.util.DateHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class IBrowser extends JFrame {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(IBrowser.class);
	/**
	 * Input fields are assigned later in the constructor than the listeners that use them; this
	 * works because the listeners read the fields only when an event fires.
	 */
	private JTextField fromDate;
	private JTextField toDate;
	private JTextField tagFilterTextField;
	private JScrollPane tagsListScrollPane;
	private JTextField tagField;
	private JTextField resolution;

	private JComboBox commands;
	private DefaultComboBoxModel adapterBox;
	private JTable table;
	/**
	 * Static so that updateXmlConfig can reread and rewrite the same file the frame was opened
	 * with.
	 */
	private static String configFileLocation = null;
	private static String templateFileLocation = null;
	private Map<String, I_AdapterInfo> tagAdapters;
	private JList tagsList;
	private JComboBox scadaProvider;
	private List<String> tagList;
	private I_AdapterManager adapterManager;
	private I_AdapterManager templateManager;
	/**
	 * The Go handler picks its branch on whether this is null, so it and rowService are kept
	 * mutually exclusive by the Load adapter handler.
	 */
	private I_TagService tagService;
	private I_RowService rowService;

	/**
	 * Keyed by configuration name; the keys fill the adapter combo box and the selected key looks
	 * up the info passed to the adapter manager.
	 */
	private Map<String,I_AdapterInfo> adapterConfigMap = null;

	private Map<String,I_AdapterInfo> templateConfigMap = null;

	/**
	 * Table model for row adapters, showing each row's values as strings under generated column
	 * headers.
	 */
	private class RowTableModel extends AbstractTableModel {

		private ArrayList<I_Row> values = new ArrayList<I_Row>();
		private static final long serialVersionUID = 1L;

		public RowTableModel() {
			
		}

		/**
		 * Appends at the end and fires an insert event for exactly that new last index.
		 */
		public void addRow(I_Row row) {
			values.add(row);
			this.fireTableRowsInserted(values.size()-1, values.size()-1);
		}

		public void clearRows() {
			values.clear();
			this.fireTableDataChanged();
		}

		@Override
		public int getColumnCount() {
			// The width comes from the first row only, so every row is expected to have at least
			// that many values; with no rows the table shows no columns.
			if (values.size() == 0) return 0;
			return values.get(0).getValues().size();
		}

		@Override
		public String getColumnName(int columnIndex) {
			// Headers are generated from the index, e.g. column 2 is shown as "Col-2".
			return "Col-" + columnIndex;
		}

		@Override
		public int getRowCount() {
			return values.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			I_Row row = values.get(rowIndex);

			return row.getValue(columnIndex).getStringValue();
		}

		
	}

	/**
	 * Snapshot of one sample as four display strings, taken once when the row is built.
	 */
	private class TagRow {
		public String tagID="TEST";
		public String time;
		public String value;
		public String quality;

		public TagRow(I_Sample sample) {
			tagID = sample.getTagId();
			time = sample.getTimeStamp();
			value = sample.getValue().toString();
			// String concatenation turns whatever getQuality returns into text without a separate
			// conversion call.
			quality = "" + sample.getQuality();
		}
	}

	/**
	 * Table model for tag adapters with a fixed four-column layout matching the fields of TagRow.
	 */
	private class TagTableModel extends AbstractTableModel {
		
		private static final long serialVersionUID = 1L;

		public final String[] COLUMN_NAMES = { "TAG_ID", "TIME", "VALUE", "QUALITY" };

		private ArrayList<TagRow> values = new ArrayList<TagRow>();

		public TagTableModel() {

		}

		public void addRow(TagRow row) {
            values.add(row);
            this.fireTableRowsInserted(values.size()-1, values.size()-1);
        }

		public void clearRows() {
			values.clear();
			this.fireTableDataChanged();
		}

        @Override
		public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
		public String getColumnName(int columnIndex) {
            return COLUMN_NAMES[columnIndex];
        }

        @Override
		public int getRowCount() {
            return values.size();
        }

        @Override
		public Object getValueAt(int rowIndex, int columnIndex) {
            TagRow row = values.get(rowIndex);

            // Indexes 0 to 3 follow COLUMN_NAMES order; any other index falls through and returns
            // null.
            switch (columnIndex) {

            case 0:
                    return new String(row.tagID);
            case 1:
                    return new String(row.time);
            case 2:
                    return new String(row.value);
            case 3:
                    return new String(row.quality);
            }

            return null;
        }
		
	}

	/*
	 * Main frame
	 */
	static IBrowser frame;

	/** Opens the browser on an adapter configuration file and a file of adapter templates. */
	public static void main(String[] args) throws Exception {
		// args[0] is the configuration file and args[1] the template file; the instance is also
		// stored in the static field that updateXmlAddConfig relies on.
		frame = new IBrowser(args[0], args[1]);
		frame.setVisible(true);
	}

	public IBrowser(String configFileLocation, String templateFileLocation) throws SourceException, ConfigurationException, AdapterException {

		setResizable(false);

		IBrowser.configFileLocation = configFileLocation;
		IBrowser.templateFileLocation = templateFileLocation;

		File configFile = new File(configFileLocation);
		File templateFile = new File(templateFileLocation);

		// Runs before any widget is built because the adapter combo box below is filled from
		// adapterConfigMap, which this call assigns.
		initializeAdapterManager(configFile, templateFile);

		setTitle("Interface Browser");
		// Absolute positioning: every component below is placed with explicit setBounds and the
		// frame is not resizable, so moving a widget means editing its coordinates.
		getContentPane().setLayout(null);
		setBounds(100, 100, 970, 589);
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(new EtchedBorder(), "",
		TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		panel.setLayout(null);
		panel.setBounds(10, 10, 942, 516);
		getContentPane().add(panel);

		JLabel adapterConfigurationLabel;
		adapterConfigurationLabel = new JLabel();
		adapterConfigurationLabel.setBounds(10, 0, 150, 22);
		panel.add(adapterConfigurationLabel);
		adapterConfigurationLabel.setText("Adapter configuration:");

		JLabel tagsLabel = new JLabel();
		tagsLabel.setBounds(10, 109, 33, 22);
		tagsLabel.setText("TAGS");
		panel.add(tagsLabel);

		final JLabel toLabel = new JLabel();
		toLabel.setBounds(640, 55, 160, 22);

		JLabel fromLabel;
		fromLabel = new JLabel();
		fromLabel.setBounds(640, 0, 160, 22);
		fromLabel.setText("From");
		panel.add(fromLabel);
		toLabel.setText("To");
		panel.add(toLabel);
		
		JLabel commandLabel = new JLabel();
		commandLabel.setBounds(450, 0, 160, 22);
		commandLabel.setText("Source functions ");
		panel.add(commandLabel);
		
		JLabel resolutionLabel = new JLabel();
		resolutionLabel.setBounds(450, 55, 160, 22);
		resolutionLabel.setText("Resolution ");
		panel.add(resolutionLabel);
		
		JLabel tagFilterLabel = new JLabel();
		tagFilterLabel.setBounds(10, 55, 160, 22);
		tagFilterLabel.setText("Tag filter: ");
		panel.add(tagFilterLabel);

		
		
		//Add available adapters to combobox
		adapterBox = new DefaultComboBoxModel();
		// Entries appear in the key iteration order of the map returned by the adapter manager.
		for (String configId : adapterConfigMap.keySet()) {
			adapterBox.addElement(configId);
		}
		scadaProvider = new JComboBox();
		scadaProvider.setModel(adapterBox);
		scadaProvider.setBounds(10, 25, 260, 22);
		scadaProvider.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
			
			}

		});
		panel.add(scadaProvider);

		commands = new JComboBox(new String[] { "Samples", "Avg", "Sum", "Mean", "Max", "Min", "Latest" });
		commands.setBounds(450, 25, 160, 22);
		// Enables only the inputs the chosen command uses: Latest needs just a cutoff date, shown
		// as "Before"; Samples needs a range but no resolution; the aggregations need range and
		// resolution.
		commands.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				String command = (String) commands.getSelectedItem();
				if (command.equals("Latest")) {
					fromDate.setEnabled(false);
					resolution.setEnabled(false);
					toLabel.setText("Before");
				}
				else if (command.equals("Samples")){
					resolution.setEnabled(false);
					fromDate.setEnabled(true);
					toLabel.setText("To");
				}
				else {
					fromDate.setEnabled(true);
					resolution.setEnabled(true);
					toLabel.setText("To");
				}
			}
		});
		panel.add(commands);

		tagsList = new JList();
		tagsListScrollPane = new JScrollPane(tagsList);
		tagsListScrollPane.setBounds(10, 131, 125, 373);
		tagsList.setVisibleRowCount(4);
		panel.add(tagsListScrollPane);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(145, 109, 786, 395);
		panel.add(scrollPane);
		TagTableModel tagTableModel = new TagTableModel();
		RowTableModel rowTableModel = new RowTableModel();

		table = new JTable();
		scrollPane.setViewportView(table);
		
		JButton tagButton;
		tagButton = new JButton();
		// Sends the filter text exactly as typed, including the placeholder text if the user never
		// changed it, and replaces the list contents with the returned tag names.
		tagButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String filter = tagFilterTextField.getText();
				try {
					tagList = tagService.getTagList(filter);
				} catch (AdapterException e1) {
					logger.error(e1);
					JOptionPane.showMessageDialog(null, e1.getMessage());
					return;
				}
				
				Object[] tagObjects = tagList.toArray();
				tagsList.setListData(tagObjects);
			}
		});
		tagButton.setText("Fetch tags...");
		tagButton.setBounds(150, 80, 120, 23);
		panel.add(tagButton);
		// Starts disabled and is enabled only once a tag adapter has been loaded.
		tagButton.setEnabled(false);

		JButton goButton;
		goButton = new JButton();
		// Queries the loaded service: with a tag service it validates selection, dates and
		// resolution and fills the tag model; otherwise it reads all rows from the row service
		// into the row model.
		goButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				List<I_DataTransferObject> dtos = null;
				if (tagService != null) {
					Object[] tagId = tagsList.getSelectedValues();
					if (tagId == null) {
						JOptionPane.showMessageDialog(null, "One or more tags must be selected");
						return;
					}
					else if (tagId.length == 0) {
						JOptionPane.showMessageDialog(null, "One or more tags must be selected");
						return;
					}
	
					Date from = null;
					Date to = null;
					// For Latest no start date is read; only the end date is parsed.
					boolean latest = "Latest".equals(commands.getSelectedItem());
					try {
						if (!latest) {
							from  = DateHelper.getSimpleDateFormater(). parse(fromDate.getText());
						}
						to = DateHelper.getSimpleDateFormater().parse(toDate.getText());
					}
					catch(ParseException e) {
						// A parse failure is fatal only when the start date is needed and did not
						// parse; otherwise a bad end date falls back to now. Example: valid from
						// and "abc" as to gives to = current time, written back into the field.
						if (from == null && !latest)  {
							JOptionPane.showMessageDialog(null, "From and to date must be set according to given format");
							return;
						}
						to = new java.util.Date();
						toDate.setText(DateHelper.getSimpleDateFormater().format(to));
					}
	
					
					// Default resolution of 7200 seconds, kept for Samples and Latest, which do
					// not read the field.
					int res = 7200;
	
					String command = (String) commands.getSelectedItem();
					if (!(command.equals("Samples") || command.equals("Latest"))) {
						try	{
							String tmpRes = resolution.getText();
							if (tmpRes != null) {
								// The initial placeholder text is not a number, so an aggregation
								// run without entering seconds stops here with a message.
								res = Integer.parseInt(resolution.getText());
							}
						}
						catch (NumberFormatException e) {
							JOptionPane.showMessageDialog(null, "Resolution must be given in seconds");
							return;
						}
					}
	
					// Each selected tag id maps to 1; the TreeMap sorts the ids and would collapse
					// duplicates.
					Map<String, Integer> tags = new TreeMap<String, Integer>();
	
					I_TagStatus tagStatus = new TagStatus();
	
					for (Object element : tagId) {
						tags.put((String) element, 1);
					}
					
					try {
						// Each aggregation command passes its own fixed numeric code plus null and
						// the "CET" zone string to getAggregation; Samples and Latest use their
						// own service calls.
						if(command.equals("Samples")){
							dtos = tagService.getSamples(tags, from, to, res, tagStatus);
						} else if(command.equals("Avg")){
							dtos = tagService.getAggregation(tags, from, to, res, 2, null, "CET", tagStatus);
						} else if(command.equals("Sum")){
							dtos = tagService.getAggregation(tags, from, to, res, 1, null, "CET", tagStatus);
						} else if(command.equals("Mean")){
							dtos = tagService.getAggregation(tags, from, to, res, 5, null, "CET", tagStatus);
						} else if(command.equals("Max")){
							dtos = tagService.getAggregation(tags, from, to, res, 4, null, "CET", tagStatus);
						} else if(command.equals("Min")){
							dtos = tagService.getAggregation(tags, from, to, res, 3, null, "CET", tagStatus);
						} else if(command.equals("Latest")){
							dtos = tagService.getLatest(tags, to, tagStatus);
						}
						
					} catch (AdapterException e) {
						logger.error(e);
						JOptionPane.showMessageDialog(null, e.getMessage());
						// dtos is assigned only by a call that returned, so after an exception it
						// is still null and the handler stops here.
						if (dtos == null) {
							return;
						}
					}
					
					tagTableModel.clearRows();
					for(I_DataTransferObject dto : dtos){
						Iterator sampleIter = dto.getSampleIterator();
						while(sampleIter.hasNext()){
							// Each iterator element is an Object array whose first slot holds the
							// sample; any further slots are not read.
							Object[] temp = (Object[]) sampleIter.next();
							I_Sample sample = (I_Sample) temp[0];
							TagRow row = new TagRow(sample);
							tagTableModel.addRow(row);
						}
					}
					// Setting the model on every run swaps the table between the tag and row
					// layouts as the adapter kind changes.
					table.setModel(tagTableModel);
				}
				else {
					try {
						dtos = rowService.getRows();
					} catch (AdapterException e) {
						logger.error(e);
						JOptionPane.showMessageDialog(null, e.getMessage());
						if (dtos == null) {
							return;
						}
					}
					rowTableModel.clearRows();
					for(I_DataTransferObject dto : dtos){
						Iterator sampleIter = dto.getSampleIterator();
						while(sampleIter.hasNext()){
							Object[] temp = (Object[]) sampleIter.next();
							// Same element shape as the tag path, but the first slot holds a whole
							// row.
							I_Row row = (I_Row) temp[0];
							rowTableModel.addRow(row);
						}
					}
					table.setModel(rowTableModel);
				}
			}
		});
		goButton.setText("Go...");
		goButton.setBounds(830, 80, 81, 23);
		panel.add(goButton);
		// Stays disabled until a load leaves one of the two services set.
		goButton.setEnabled(false);
		
		fromDate = new JTextField();
		fromDate.setBounds(640, 25, 160, 22);
		fromDate.setToolTipText("<yyyy-MM-ddTHH:mi:ss>");
		fromDate.setText("<yyyy-MM-ddTHH:mi:ss>");
		panel.add(fromDate);

		toDate = new JTextField();
		toDate.setBounds(640, 80, 160, 22);
		toDate.setToolTipText("<yyyy-MM-ddTHH:mi:ss>");
		toDate.setText("<yyyy-MM-ddTHH:mi:ss>");
		panel.add(toDate);
		
		resolution = new JTextField();
		resolution.setBounds(450, 80, 140, 22);
		resolution.setText("<resolution in seconds>");
		resolution.setEnabled(false);
		panel.add(resolution);
		
		tagFilterTextField = new JTextField();
		tagFilterTextField.setBounds(10, 80, 119, 22);
		tagFilterTextField.setText("<Tag filter>");
		panel.add(tagFilterTextField);

		JMenuBar menuBar;
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu menuFile;
		menuFile = new JMenu();
		menuFile.setText("File");
		menuBar.add(menuFile);

		JMenuItem menuFileQuit;
		menuFileQuit = new JMenuItem();
		menuFileQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Exits with status 1, while closing the window uses EXIT_ON_CLOSE.
				System.exit(1);
			}
		});
		menuFileQuit.setText("Quit");
		menuFile.add(menuFileQuit);

		/*
		 * Load selected adapter button
		 */
		JButton loadAdapterButton = new JButton();
		loadAdapterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String configId = (String)adapterBox.getSelectedItem();
				I_AdapterInfo adapterInfo = adapterConfigMap.get(configId);
				I_Adapter adapter = null;
				try {
					// On either exception the adapter stays null, so neither branch below runs and
					// both services keep their previous values.
					adapter = adapterManager.getAdapter(adapterInfo);
				} catch (ConfigurationException e1) {
					logger.error("", e1);
					e1.printStackTrace();
					JOptionPane.showMessageDialog(null, "Could not initialize adapter due to configuration errors: " + e1.getMessage());
				} catch (AdapterException e1) {
					logger.error("", e1);
					e1.printStackTrace();
					JOptionPane.showMessageDialog(null, "Could not start adapter: " + e1.getMessage());
				}

				if ( adapter instanceof I_TagAdapter ) {
					// The tag service is created once and afterwards only re-pointed at the new
					// adapter and given its parameters.
					if (tagService == null) {
						tagService = SourceObjectFactory.createTagService((I_TagAdapter) adapter);
						tagService.setParameters(adapterInfo.getAdapterParameters());
					}
					else {
						tagService.setAdapter((I_TagAdapter) adapter);
						tagService.setParameters(adapterInfo.getAdapterParameters());
					}
					// Clearing the row service makes the Go handler take the tag path.
					rowService = null;
					tagButton.setEnabled(true);
					tagFilterTextField.setEnabled(true);
					fromDate.setEnabled(true);
					toDate.setEnabled(true);
					resolution.setEnabled(true);
					commands.setEnabled(true);
				}
				else if ( adapter instanceof I_RowAdapter ) {
					if (rowService == null) {
						rowService = SourceObjectFactory.createRowService((I_RowAdapter) adapter);
						rowService.setParameters(adapterInfo.getAdapterParameters());
					}
					else {
						rowService.setAdapter((I_RowAdapter) adapter);
						rowService.setParameters(adapterInfo.getAdapterParameters());
					}		
					// Clearing the tag service makes the Go handler take the row path, and the
					// tag-only inputs are disabled since the row query does not use them.
					tagService = null;
					tagButton.setEnabled(false);
					tagFilterTextField.setEnabled(false);
					fromDate.setEnabled(false);
					toDate.setEnabled(false);
					resolution.setEnabled(false);
					commands.setEnabled(false);
				}
				// After a failed load this reflects whichever service was already set before.
				goButton.setEnabled(tagService != null || rowService != null);
			}
		});
		loadAdapterButton.setText("Load adapter");
		loadAdapterButton.setBounds(300, 25, 125, 22);
		panel.add(loadAdapterButton);

		/*
		 * Create new adapter button
		 */
		final JButton newAdapterButton = new JButton();
		newAdapterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The dialog needs at least one template, since adapters[0] is used as the
				// preselected choice.
				Object[] adapters = templateConfigMap.keySet().toArray();

				String adapterChoice = (String) JOptionPane.showInputDialog(newAdapterButton, 
				                    "Choose type of adapter: ", "Choose adapter:", 
				                    JOptionPane.PLAIN_MESSAGE, null, 
				                    adapters, adapters[0]);			
			
				// The chosen name and its template info seed a new editor window.
				AdapterConfigEditor newAdapter = new AdapterConfigEditor(adapterChoice, templateConfigMap.get(adapterChoice));
				newAdapter.setVisible(true);
			}
		});

		newAdapterButton.setText("New adapter");
		newAdapterButton.setBounds(300, 52, 125, 22);
		panel.add(newAdapterButton);
		
		JButton editAdapterButton = new JButton();
		editAdapterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Opens an editor on the configuration currently selected in the combo box, under
				// its existing name.
				String configId = (String)adapterBox.getSelectedItem();
				I_AdapterInfo adapterInfo = adapterConfigMap.get(configId);
				AdapterConfigEditor newAdapter = new AdapterConfigEditor(configId, adapterInfo);
				newAdapter.setVisible(true);
			}
		});

		editAdapterButton.setText("Edit adapter");
		editAdapterButton.setBounds(300, 80, 125, 22);
		panel.add(editAdapterButton);

	}

	/**
	 * Static entry point used to store a configuration. It depends on the static frame field
	 * having been assigned. The combo box only gets a new entry when the name did not exist
	 * before. Failures are printed and shown to the user.
	 */
	public static void updateXmlAddConfig(String configName, I_AdapterInfo adapterInfo) {
		try {
			// The returned flag tells whether an element with that name was replaced, so re-saving
			// an edited configuration does not add a duplicate combo entry.
			boolean alreadyExistingElement = frame.updateXmlConfig(configName,adapterInfo);
			if (!alreadyExistingElement) {
				frame.adapterBox.addElement(configName);
			}
		} catch (DocumentException e) {
			System.out.println(e.getMessage());
			JOptionPane.showMessageDialog(null, "Could not save adapter configuration: " + e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
			JOptionPane.showMessageDialog(null, "Could not save adapter configuration: " + e.getMessage());
		}

	}


	/**
	 * Pretty-prints the document into the named file, overwriting it; the writer is closed in
	 * finally even if writing fails.
	 */
	public static void write(Document document, String filename) throws IOException {
        /* Serialize (write out) an XML document to a file */
        // Lets write to a file with indenting
        OutputFormat format = OutputFormat.createPrettyPrint();
        XMLWriter writer = new XMLWriter( new FileWriter( filename ), format );
        try {
            writer.write( document );
        } finally {
            writer.close();
        }
    }                         

	/**
	 * On ConfigurationException an IllegalStateException carrying the cause is thrown, so the
	 * browser does not start with null config maps.
	 */
	private void initializeAdapterManager(File configFile, File templateFile) {
		try {
			// The configuration manager is built before the template manager, so a bad
			// configuration file fails before the template file is read.
			adapterManager = SourceObjectFactory.createAdapterManager(configFile);
			adapterConfigMap= adapterManager.getAdapters();
			templateManager = SourceObjectFactory.createTemplateManager(templateFile);
			templateConfigMap = templateManager.getAdapters();
			
		} catch (ConfigurationException e) {
			e.printStackTrace();
			System.out.println("Exception : " + e.getMessage());
			throw new IllegalStateException("Could not load adapter configuration: " + e.getMessage(), e);
		} 
	}

	/**
	 * Rereads the configuration file, drops the first config element whose name attribute matches,
	 * appends a freshly built one and writes the file back; returns true if an element was
	 * dropped.
	 */
	private boolean updateXmlConfig(String configName, I_AdapterInfo adapterInfo) throws DocumentException, IOException {
		
		boolean alreadyExistingConfig = false;
		SAXReader sReader= new SAXReader();
		// Do not resolve external entities when reading the configuration
		try {
			// Both features are switched off before read, so external entities in the file are
			// left unresolved; if the parser rejects a feature, reading still continues with only
			// a warning.
			sReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			logger.warn("Could not disable external entities: " + e.getMessage());
		}
        Document configDocument = sReader.read(new File(configFileLocation));
        Element root = configDocument.getRootElement();
        List<Element> elementsOfRoot = root.elements("config");
        for (Element element : elementsOfRoot) {
        	Attribute att = element.attribute("name");
        	if (att!= null && att.getValue().equals(configName)) {
        		// Only the first match is removed before the loop breaks, and the new element is
        		// appended at the end, so a replaced configuration moves to the last position.
        		root.remove(element);
        		alreadyExistingConfig = true;
        		break;
        	}
        }
        Element configElement = root.addElement("config").addAttribute("name", configName);
        Element sourceAdapterElement = configElement.addElement("sourceadapter");
        sourceAdapterElement.addElement("class").addText(adapterInfo.getAdapterClass());
        // The sequential element is written only when the info has a value for it.
        if (adapterInfo.getAdapterSequential() != null) {
        	sourceAdapterElement.addElement("sequential").addText(adapterInfo.getAdapterSequential());
        }
        Element parametersElement = sourceAdapterElement.addElement("parameters");
		Map<String,Object> parametersMap = adapterInfo.getAdapterParameters();
		Set<String> keySet = parametersMap.keySet();
		for (String key : keySet) {
			// Keys starting with col_ in any case hold a map of subparameters. Example: "COL_1"
			// mapped to {type=int} becomes a parameter with name COL_1 and type list, containing
			// one subparameter named type with text int.
			if (key.toLowerCase().startsWith("col_")) {
				Element tmpElement = parametersElement.addElement("parameter").addAttribute("name", key).addAttribute("type", "list");
				Map<String,String> subParametersMap = (Map<String, String>) parametersMap.get(key);
				Set<String> subKeySet = subParametersMap.keySet();
				for (String subKey : subKeySet) {
					tmpElement.addElement("subparameter").addAttribute("name", subKey).addText(subParametersMap.get(subKey));
				}
			}
			else {
				// Every other parameter value is written as plain text and is expected to be a
				// String.
				parametersElement.addElement("parameter").addAttribute("name", key).addText((String)parametersMap.get(key));
			}
		}
        // Writes back to the same path that was read, replacing the file.
        write(configDocument, configFileLocation);
        return alreadyExistingConfig;
	}
}
