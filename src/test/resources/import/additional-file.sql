-- An additional file uploaded for the stored file number 900.
INSERT INTO imp_source_interface_atcm (parent_file_no, file_name, file_content) VALUES (900, 'notes.txt', STRINGTOUTF8('checked'));
